/*
 * Robolectric tests of the application's start. They check that the launch intent resolves to
 * AppActivity, that each start posts one report to the client-log endpoint, that stored user info
 * travels in later reports, and that sendPost returns a failure string when nothing listens. One
 * ClientLogServer runs for the whole class, and the JVM's HTTP proxy properties point at it so the
 * app's posts land there. Reports are read in arrival order through the shared counter seen, so
 * each start's report must be taken before a later one is awaited.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import clientlog.ClientLogServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app as it starts, with the client-log stand-in behind the proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static ClientLogServer server;
    /**
     * Number of reports already taken. It is static because the server and its list outlive each
     * test instance.
     */
    private static int seen = 0;

    private final Application app = RuntimeEnvironment.getApplication();
    private Map<String, String> startReport;

    @BeforeClass
    public static void startClientLogServer() throws IOException {
        // Port 0 lets the system pick a free port, and start returns the one chosen.
        server = new ClientLogServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.start()));
    }

    @AfterClass
    public static void stopClientLogServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /** Each start sends one report; take it, so that each test sees its own. */
    @Before
    public void awaitStartReport() throws InterruptedException {
        startReport = awaitReport();
    }

    private static Map<String, String> awaitReport() throws InterruptedException {
        // Polls up to 500 times at 20 ms each, about 10 seconds, for a report beyond those already
        // taken.
        for (int i = 0; i < 500 && server.reports().size() <= seen; i++) {
            Thread.sleep(20);
        }
        assertTrue("no report received", server.reports().size() > seen);
        // Hands back the next unread report and advances seen, so the next call waits for a newer
        // report.
        return server.reports().get(seen++);
    }

    @Test
    public void appStartsAndLaunchesAppActivity() {
        assertTrue(app instanceof DragonApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, launch).setup().get();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startSendsLaunchReport() {
        Map<String, String> expected = new HashMap<>();
        // The uuid sent must match what GetDeviceUUID returns in the same run. With no user info
        // stored, uid, sid and param are sent as empty strings.
        expected.put("uuid", DragonApplication.GetDeviceUUID());
        expected.put("app", "Dragon");
        expected.put("operation", "APP LOGIN");
        expected.put("platform", "android");
        expected.put("uid", "");
        expected.put("sid", "");
        expected.put("param", "");
        assertEquals(expected, startReport);
    }

    @Test
    public void userInfoIsKeptAndCarriedByTheNextReport() throws InterruptedException {
        DragonApplication.OnLoadUserInfo("u1", "s1");
        try {
            SharedPreferences prefs = app.getSharedPreferences("Dragon", 0);
            assertEquals("u1", prefs.getString("uid", null));
            assertEquals("s1", prefs.getString("sid", null));
            // Calling onCreate by hand makes a second start, which should post a report that
            // carries the stored ids.
            app.onCreate();
            Map<String, String> report = awaitReport();
            assertEquals("u1", report.get("uid"));
            assertEquals("s1", report.get("sid"));
        } finally {
            // Runs even when an assertion fails, so the stored ids are reset before other tests.
            DragonApplication.OnLoadUserInfo(null, null);
        }
    }

    @Test
    public void sendPostFailsWhenNothingListens() throws IOException {
        int port;
        // Binding port 0 and closing the socket yields a port that almost surely has no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // MyAsyncTask is an inner class, so it needs the application as its outer instance.
        DragonApplication.MyAsyncTask task = ((DragonApplication) app).new MyAsyncTask();
        assertEquals("POST_Exception", task.sendPost("http://127.0.0.1:" + port + "/client_log/index.php", new HashMap<>()));
    }
}
