/*
 * Turns broadcasts marked as local into posted notifications. onReceive reads the title and
 * message from the intent extras, resolves an icon and a sound through the two static helpers, and
 * builds a notification that opens the app's launcher activity. Each helper first uses the name
 * carried in the intent, then the matching static field, then a default. Broadcasts of any other
 * type are ignored.
 */
package com.zenlafen.androidbuddy.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class AndroidBuddyReceiver extends BroadcastReceiver {

	/**
	 * Static fallback drawable name, used when the broadcast supplies no icon name; it is never
	 * assigned in this class.
	 */
	public static String notifIconResName;
	/**
	 * Static fallback raw sound name, used when the broadcast supplies no sound name; it is never
	 * assigned in this class.
	 */
	public static String notifSoundResName;
	
	@Override
	public void onReceive(Context context,Intent intent){
		Bundle bundle = intent.getExtras();
		if (bundle.getString("androidbuddy_notif_type").equals("local")){
			String title = bundle.getString("title");
			String message = bundle.getString("message");
			try{
				int resId = getNotifIconResourceId(context, bundle.getString("NENotifIconResouceName")); 
				Uri soundUri = getNotificationSoundUri(context, bundle.getString("NENotifSoundResouceName"));
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				PackageManager pm = context.getPackageManager(); 
				String packageName=context.getPackageName();
				// Tapping the notification opens the app's launcher activity
				Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
				String intentClassName = launchIntent.getComponent().getClassName();
				// Builds an explicit intent to the launcher class, so only the component is kept,
				// not the launch intent's action or categories.
				Intent contIntent = new Intent(context,Class.forName(intentClassName));
				// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
				// PendingIntent.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, contIntent,PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				builder.setContentTitle(title).setContentText(message).setContentIntent(contentIntent).setAutoCancel(true);
				builder.setAutoCancel(true);
				// Zero means neither the requested name nor app_icon resolved, so no small icon is
				// set.
				if (resId != 0) {
					builder.setSmallIcon(resId);
				}
				if (soundUri != null) {
					builder.setSound(soundUri);
				}			
				// On API 16 and up, the expanded view shows the whole message.
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
					NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
					textStyle.bigText(message);
					builder.setStyle(textStyle);
				}
				Notification notification;
				// Grouping is applied only above API 19; older releases use getNotification
				// instead of build.
				if (Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT) {
					builder.setGroup(packageName+"_notifs");
					notification= builder.build();
				} else {
					notification= builder.getNotification();
				}
				// The current time is truncated to int, so notifications posted in different
				// milliseconds get different ids and do not replace each other.
				int notificationId=(int) System.currentTimeMillis();
				mNotificationManager.notify(notificationId, notification);
			} catch(Exception e){
				Log.w(getClass().getName(),"Could not create local notification, "+e.getMessage());
			}

		}
	}

	/**
	 * Example: with a null preferred name and a null notifIconResName, app_icon is looked up. An
	 * unknown name also falls back to app_icon, which can itself give 0.
	 */
	public static int getNotifIconResourceId(Context context, String preferredIconName){
		String name;
		if (preferredIconName != null) {
			name=preferredIconName;
		} else if (notifIconResName != null){
			name=notifIconResName;
		} else {
			name="app_icon";
		}
		int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		// A name with no drawable in this package leaves the default icon.
		return resId != 0 ? resId : context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
	}

	public static Uri getNotificationSoundUri(Context context, String preferredSoundName){
		String name;
		if (preferredSoundName != null) {
			name=preferredSoundName;
		} else if (notifSoundResName != null){
			name=notifSoundResName;
		} else {
			return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		int resId=context.getResources().getIdentifier(name, "raw", context.getPackageName());
		// A name with no raw resource leaves the default sound.
		if (resId == 0) {
			return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
	}
}
