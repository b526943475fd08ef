package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Robolectric tests of DragonApplication.GetDeviceUUID and where it keeps the UUID. With no
 * external storage, the value is a well-formed random UUID that stays the same on later calls.
 * With storage mounted, the UUID is also written to the package name plus .txt in the public
 * documents folder, and that file gives it back once the preferences are cleared. A UUID already
 * in the "Dragon" preferences is returned unchanged.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceUuidTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("Dragon", 0);

    @Test
    public void withoutStorageTheUuidIsGeneratedAndStable() {
        String uuid = DragonApplication.GetDeviceUUID();
        // UUID.toString gives the canonical lowercase form, so this round trip holds only for a
        // well-formed lowercase UUID string.
        assertEquals(uuid, UUID.fromString(uuid).toString());
        assertEquals(uuid, DragonApplication.GetDeviceUUID());
    }

    @Test
    public void withStorageTheUuidIsKeptInTheDocumentsFile() throws IOException {
        // Only this test mounts storage, so only this test takes the path through the documents
        // file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String uuid = DragonApplication.GetDeviceUUID();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                app.getPackageName() + ".txt");
        assertEquals(uuid, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(uuid, prefs.getString("uuid", null));

        // After a reinstall the preferences are gone and the file gives the UUID back
        String saved = UUID.randomUUID().toString();
        Files.write(file.toPath(), saved.getBytes(StandardCharsets.UTF_8));
        // commit writes at once, so the next call sees the emptied preferences and has to fall
        // back on the file.
        prefs.edit().clear().commit();
        assertEquals(saved, DragonApplication.GetDeviceUUID());
    }

    @Test
    public void theUuidInThePreferencesIsReturned() {
        prefs.edit().putString("uuid", "kept-uuid").commit();
        assertEquals("kept-uuid", DragonApplication.GetDeviceUUID());
    }
}
