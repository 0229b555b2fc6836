/*
 * Runs the client side end to end against the push server named by the psurl system property. It
 * calls Init, starts the service from the recorded start, idles the main looper for 190 s, then
 * sends a statistic hit for each posted notification.
 */
package com.velvelia.pushservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The game's part, with Robolectric as the Android host: Unity's script calls PSInit.Init
// through AndroidJavaClass, then reports each notification shown with PSSendStatistic.
// Run it while stubs/PushServer.java runs: see README.
@RunWith(RobolectricTestRunner.class)
public class PushServiceExample {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
		// If psurl is unset this passes null, which putString treats as a removal, so GetPSUrl
		// falls back to its default.
		PSInit.Init(app, System.getProperty("psurl"));
		// Robolectric only records startService, so the recorded intent is used to build and start
		// the service here.
		Robolectric.buildService(PSService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		System.out.println("PSService started; the first fetch comes in 180 s");
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		for (int s = 0; s < 190; s++) {
			Thread.sleep(1000);
			// Each idle delivers any pending push broadcasts to PSReceiver, which posts them.
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println(nm.getActiveNotifications().length + " notifications posted");
		for (StatusBarNotification n : nm.getActiveNotifications()) {
			System.out.println("notification " + n.getId() + ": " + n.getNotification().extras.getString("android.title")
				+ " - " + n.getNotification().extras.getCharSequence("android.text"));
			PSService.PSSendStatistic(app, "device1", "", n.getId(), "UA-EXAMPLE-1", "device1");
		}
		// Gives the statistic sends, which finish after PSSendStatistic returns, time to reach the
		// server.
		Thread.sleep(3000);
	}
}
