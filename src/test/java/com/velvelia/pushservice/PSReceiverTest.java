/*
 * Sends two broadcasts to the app's own push action and checks the single notification that
 * results: its texts, its big text, the fallback icon and the view intent its tap would launch.
 */
package com.velvelia.pushservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PSReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void pushBroadcastPostsItsNotificationAndPushidZeroNone() {
		// pushid 0 must post nothing, which is why the count below is 1.
		app.sendBroadcast(new Intent("PSService.com.velvelia.pushservice").putExtra("pushid", 0));
		// s_icon names no drawable, so the bundled icon is expected.
		app.sendBroadcast(new Intent("PSService.com.velvelia.pushservice").putExtra("pushid", 7)
			.putExtra("title", "New level").putExtra("text", "Come and play")
			.putExtra("url", "market://details?id=com.velvelia.pushservice").putExtra("s_icon", "no_such_icon")
			.putExtra("vibrate", true).putExtra("newstitle", "News").putExtra("newsdescr", "Fly through 40 worlds"));
		// Broadcasts are delivered on the main looper, so it is idled before the notification
		// manager is read.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getNotification(7);
		assertEquals("New level", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come and play", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Fly through 40 worlds", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(R.drawable.small_icon_notify, n.getSmallIcon().getResId());
		// The content intent's saved Intent shows what a tap would open.
		Intent view = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("market://details?id=com.velvelia.pushservice", view.getDataString());
	}
}
