package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;

import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Robolectric tests of MyAlarmManager and the notifications its alarms post. Alarms are scheduled
 * from JSON strings and found through the shadow alarm manager by the request code of their
 * PendingIntent, which equals the alarm id. They are fired by sending that PendingIntent and
 * draining the main looper, so MyAlarmReceiver runs and posts the notification. The tests cover
 * malformed input, repeat intervals, automatic ids, notification content and cancellation.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private static final long HOUR = 60L * 60 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Returns null when no scheduled alarm has that request code, which the cancel test uses to
     * prove an alarm was removed.
     */
    private ScheduledAlarm alarmFor(int id) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == id) {
                return alarm;
            }
        }
        return null;
    }

    private void fire(int id) throws PendingIntent.CanceledException {
        alarmFor(id).operation.send();
        // send only queues the broadcast. Idling the main looper delivers it to MyAlarmReceiver
        // before the test reads the notification.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmNotifySchedulesOneShotOrRepeatingAlarms() {
        // Unparseable JSON schedules nothing and throws nothing.
        MyAlarmManager.alarmNotify(app, "{not json");
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Expected interval for each repeats code from 0 to 6, where 0 means one-shot. For
        // example, repeats 3 maps to 24 * HOUR = 86,400,000 ms.
        long[] intervals = {0, 30 * 24 * HOUR, 7 * 24 * HOUR, 24 * HOUR, HOUR, 60 * 1000, 1000};
        for (int repeats = 0; repeats < intervals.length; repeats++) {
            long before = System.currentTimeMillis();
            // delalt is a delay in seconds, so 90 puts the trigger 90,000 ms after a time between
            // the clock readings taken before and after the call.
            MyAlarmManager.alarmNotify(app, "{\"id\":" + (repeats + 1) + ",\"delalt\":90,\"repeats\":" + repeats + "}");
            ScheduledAlarm alarm = alarmFor(repeats + 1);
            // RTC is wall-clock time that does not wake the device.
            assertEquals(AlarmManager.RTC, alarm.getType());
            assertTrue(alarm.getTriggerAtMs() >= before + 90_000);
            assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 90_000);
            assertEquals("repeats " + repeats, intervals[repeats], alarm.getIntervalMs());
        }
    }

    @Test
    public void alarmsWithoutIdTakeIds1To64ThenWrap() {
        long start = System.currentTimeMillis();
        for (int i = 1; i <= 65; i++) {
            MyAlarmManager.alarmNotify(app, "{\"delalt\":" + i + "}");
        }
        TreeSet<Integer> ids = new TreeSet<>();
        long earliest = Long.MAX_VALUE;
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ids.add(shadowOf(alarm.operation).getRequestCode());
            earliest = Math.min(earliest, alarm.getTriggerAtMs());
        }
        // Ids wrap after 64. An alarm whose PendingIntent has the same request code replaces the
        // earlier one, so 65 calls leave 64 alarms.
        assertEquals(64, alarms.getScheduledAlarms().size());
        assertEquals(64, ids.size());
        assertEquals(1, (int) ids.first());
        assertEquals(64, (int) ids.last());
        // The 65th alarm took the id of the first, replacing it
        assertTrue(earliest >= start + 2000);
    }

    @Test
    public void firedAlarmPostsTheNotification() throws Exception {
        MyAlarmManager.alarmNotify(app,
                "{\"id\":7,\"key\":\"k\",\"ticker\":\"Tick\",\"title\":\"Title\",\"text\":\"Text\",\"delalt\":60}");
        fire(7);
        Notification notification = notifications.getNotification(7);
        assertEquals("Tick", notification.tickerText.toString());
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getIdentifier gives 0 when there is no mipmap named ic_launcher, hence the check before
        // the comparison.
        int icon = app.getResources().getIdentifier("ic_launcher", "mipmap", app.getPackageName());
        assertTrue(icon != 0);
        assertEquals(icon, notification.getSmallIcon().getResId());
        // Tapping the notification must open AppActivity.
        assertEquals(AppActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void cancelNotifyRemovesOneAndCancelAllNotifyTheRest() throws Exception {
        for (int id = 1; id <= 3; id++) {
            MyAlarmManager.alarmNotify(app, "{\"id\":" + id + ",\"delalt\":60}");
            // Firing does not drop an alarm from the shadow's list, as the count of 2 left after
            // one cancel shows.
            fire(id);
        }
        // An empty key with id 2 removes both the posted notification and the scheduled alarm for
        // id 2, and leaves ids 1 and 3.
        MyAlarmManager.cancelNotify(app, "", 2);
        assertNull(notifications.getNotification(2));
        assertNull(alarmFor(2));
        assertEquals(2, notifications.size());
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Clears every remaining notification and alarm without being given their ids.
        MyAlarmManager.cancelAllNotify(app);
        assertEquals(0, notifications.size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
