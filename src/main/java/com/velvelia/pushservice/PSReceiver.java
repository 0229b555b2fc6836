/*
 * Turns a push broadcast's extras into a posted notification whose tap opens the url extra through
 * ACTION_VIEW. Both the notification id and the PendingIntent request code come from pushid.
 */
package com.velvelia.pushservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

// posts the notification that a push broadcast of PSService carries
public class PSReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int pushid = intent.getIntExtra("pushid", 0);
		// pushid 0, which is also what a missing extra reads as, posts nothing; in PSServiceTest
		// the run's own broadcast carries 0.
		if(pushid == 0){
			return;
		}
		Log.d(PSService.LOG_TAG, "PSReceiver.onReceive pushid=" + pushid);
		int icon = context.getResources().getIdentifier(intent.getStringExtra("s_icon"), "drawable", context.getPackageName());
		// getIdentifier gives 0 when no drawable has the s_icon name, so the bundled icon is used.
		if(icon == 0){
			icon = R.drawable.small_icon_notify;
		}
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("url")));
		int defaults = 0;
		if(intent.getBooleanExtra("vibrate", false)){
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		if(intent.getBooleanExtra("sound", false)){
			defaults |= Notification.DEFAULT_SOUND;
		}
		if(intent.getBooleanExtra("lights", false)){
			defaults |= Notification.DEFAULT_LIGHTS;
		}
		// The request code pushid keeps each push's PendingIntent apart, so FLAG_UPDATE_CURRENT
		// only refreshes the one for the same push; auto cancel removes the notification when
		// tapped.
		Notification.Builder builder = new Notification.Builder(context)
			.setSmallIcon(icon)
			.setContentTitle(intent.getStringExtra("title"))
			.setContentText(intent.getStringExtra("text"))
			.setContentIntent(PendingIntent.getActivity(context, pushid, view, PendingIntent.FLAG_UPDATE_CURRENT))
			.setDefaults(defaults)
			.setAutoCancel(true);
		String newsdescr = intent.getStringExtra("newsdescr");
		if(newsdescr != null && newsdescr.length() > 0){
			builder.setStyle(new Notification.BigTextStyle().setBigContentTitle(intent.getStringExtra("newstitle")).bigText(newsdescr));
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A later push with the same pushid replaces this notification instead of adding a second
		// one.
		nm.notify(pushid, builder.build());
	}

	public static boolean isPackageInstalled(Context context, String packagename){
		try{
			// getPackageInfo throws NameNotFoundException for a package not on the device, which
			// maps to false.
			context.getPackageManager().getPackageInfo(packagename, 0);
			return true;
		}
		catch(PackageManager.NameNotFoundException e){
			return false;
		}
	}
}
