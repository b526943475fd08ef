/*
 * Builds a notification and posts it at once, and tapping it reopens AppActivity. The id passed to
 * notify means a later notification with the same id replaces this one, and
 * MyAlarmManager.cancelNotify can remove it by that id.
 */
package org.cocos2dx.javascript;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Provides to push notification , just post to Android
 */
public class MyNotification {

	public static void doNotify(Context ctx, String packageName, String ticker, String title, String text, String key, int id){

		// The launcher icon is found by name at runtime; getIdentifier returns 0 if no such
		// resource exists.
		int iconId = ctx.getResources().getIdentifier("ic_launcher", "mipmap", ctx.getPackageName());
		//实例化通知
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);

		// CLEAR_TOP with SINGLE_TOP brings a running AppActivity to the front instead of stacking
		// a new copy.
		Intent intent = new Intent(ctx, AppActivity.class);  
		// 设置通知的事件消息  
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP  
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		//实例化通知，指定图标、概要、时间

		mBuilder.setSmallIcon(iconId);
		mBuilder.setTicker(ticker);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(text);
		mBuilder.setAutoCancel(true);
		mBuilder.setWhen(System.currentTimeMillis());
		// Every notification uses request code 0 and the same intent, so they all share one
		// PendingIntent.
		mBuilder.setContentIntent(PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

		Notification notification = mBuilder.build();

		// Enable to Sound, Notify.DEFAULT_ALL = DEFAULT_LIGHTS | DEFAULT_SOUND | DEFAULT_VIBRATE
		notification.defaults = Notification.DEFAULT_SOUND;
		// Defaults set on the built object apply on top of the builder's settings; sound,
		// vibration and lights together match DEFAULT_ALL.
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_LIGHTS;

		NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, notification);
	}
}
