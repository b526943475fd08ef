/*
 * Turns a JSON description into a scheduled local notification by sending a broadcast with the
 * "game_receiver" action through a PendingIntent registered with AlarmManager, either once or
 * repeating. Each alarm is identified by its request code, the id; ids chosen automatically cycle
 * through 1..64 in a static counter, which is why cancelAllNotify scans exactly that range.
 * Cancelling rebuilds an intent with the same action and looks it up with FLAG_NO_CREATE, so only
 * alarms that exist are touched.
 */
package org.cocos2dx.javascript;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAlarmManager {
    private static int count = 0;

    /**
     * delalt is in seconds; for example delalt 90 gives a trigger time of now plus 90000 ms. With
     * the RTC type the alarm does not wake a sleeping device.
     */
    public static void alarmNotify(Context ctx, String jsonStr){
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        long triggerAtTime = System.currentTimeMillis();

        try {
            JSONObject json = new JSONObject(jsonStr);

            // Get Param of push
            String packageName = json.optString("packageName", ctx.getPackageName());
            String ticker = json.optString("ticker", "null");
            String title = json.optString("title", "");
            String text = json.optString("text", "null");
            String key = json.optString("key", "");
            int id = json.optInt("id", 0);
            // The counter runs 1, 2, ..., 64, then 64 % 64 = 0 gives 1 again, so a new alarm
            // reuses code 1 and replaces the one scheduled with it. The counter is not stored and
            // starts again at 1 in each process.
            if (id == 0) {
                count = count % 64;
                count += 1;
                id = count;
            }
            long delalt = json.optLong("delalt", 0);
            int repeats = json.optInt("repeats", 0);
            String countTimeType = json.optString("countTimeType", "rtc");

            // Convert to ms
            delalt = delalt * 1000;
            long interval = 0;

            // A zero or negative delay leaves the trigger time at now, so the alarm fires
            // immediately.
            if (delalt > 0) {
                triggerAtTime += delalt;
            }

            // Code 1 is a fixed 30 days rather than a calendar month; 0 or any code other than 1–6
            // leaves the interval at 0, which gives a one-shot alarm.
            if (repeats == 1) { // month
                interval = 1000L * 60 * 60 * 24 * 30;
            } else if (repeats == 2) { //week
                interval = 1000L * 60 * 60 * 24 * 7;
            } else if (repeats == 3) { // day
                interval = 1000L * 60 * 60 * 24;
            } else if (repeats == 4) { // hour
                interval = 1000L * 60 * 60;
            } else if (repeats == 5) { // minute
                interval = 1000L * 60;
            } else if (repeats == 6) { // second
                interval = 1000L;
            }

            Intent intent = new Intent("game_receiver");
            Bundle bundle = new Bundle();
            bundle.putInt("id", id);
            bundle.putString("key", key);
            bundle.putString("packageName", packageName);
            bundle.putString("ticker", ticker);
            bundle.putString("title", title);
            bundle.putString("text", text);

            intent.putExtras(bundle);
            // Extras do not count when matching PendingIntents, so a later call with the same id
            // returns the same one, FLAG_UPDATE_CURRENT swaps in the new extras, and the new alarm
            // replaces the old one.
            PendingIntent sender = PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // 单次或重复触发定时器
            if(interval <= 0){
                am.set(AlarmManager.RTC, triggerAtTime, sender);
            }else{
                am.setRepeating(AlarmManager.RTC, triggerAtTime,
                        interval, sender);
            }
        } catch (JSONException e) {
            // Malformed JSON schedules nothing and reports no error to the caller.
            return;

        }

    }

    /**
     * Removes the shown notification with this id and its pending alarm; the bare intent still
     * matches the one alarmNotify built, because extras are ignored when matching.
     */
    public static void cancelNotify( Context ctx, String key, int id){
        //取消通知
        NotificationManager  mgr = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel(id);

        //根据ID取消
        AlarmManager am=(AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent sender=PendingIntent.getBroadcast(ctx, id, new Intent("game_receiver"), PendingIntent.FLAG_NO_CREATE);
        if (sender != null){
            am.cancel(sender); //取消警报
        }
    }

    public static void cancelAllNotify( Context ctx){

        //取消通知
        NotificationManager  mgr = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancelAll();

        //根据ID逐个取消
        AlarmManager am=(AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        // Only codes 1..64 are scanned, so alarms given an explicit id outside that range stay
        // scheduled.
        for (int i = 1; i <= 64; i++){
            Log.v("MyService", "cancelAllNotify--------------" + i);
            PendingIntent sender = PendingIntent.getBroadcast(ctx, i, new Intent("game_receiver"), PendingIntent.FLAG_NO_CREATE);
            if (sender != null){
                am.cancel(sender); //取消警报
            }
        }
    }
}
