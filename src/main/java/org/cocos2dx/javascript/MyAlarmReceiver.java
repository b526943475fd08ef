/*
 * Turns a fired alarm broadcast into a posted notification by reading the package name, ticker,
 * title, text, key and id from the intent's extras and passing them to MyNotification.doNotify.
 */
package org.cocos2dx.javascript;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the "game_receiver" alarms of MyAlarmManager and posts their notification.
 */
public class MyAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Bundle bundle = intent.getExtras();
        // A missing id reads as 0 and a missing string as null.
        MyNotification.doNotify(ctx, bundle.getString("packageName"), bundle.getString("ticker"),
                bundle.getString("title"), bundle.getString("text"), bundle.getString("key"), bundle.getInt("id"));
    }
}
