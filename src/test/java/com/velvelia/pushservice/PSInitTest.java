/*
 * Checks under Robolectric that Init stores the url and starts PSService only without a recent run
 * time. Also checks the exact-second boundary of checktimediff, and that the watchdog alarm
 * restarts the service only once the run time is stale.
 */
package com.velvelia.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PSInitTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void initKeepsUrlAndStartsServiceUnlessAlive() {
		PSInit.Init(app, "http://127.0.0.1:8080/");
		assertEquals("http://127.0.0.1:8080/", PSInit.GetPSUrl(app));
		assertEquals(PSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// getNextStartedService consumed the first start above, so the null below means this fresh
		// run time blocked the second start.
		PSInit.SetLastRunTime(app, PSInit.currentdatetime(app));
		PSInit.Init(app, "http://127.0.0.1:8080/");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void checktimediffIsTrueOnlyWhileFresh() {
		assertTrue(PSInit.checktimediff("2026-12-16 17:00:00", "2026-12-16 17:14:59", 900));
		// A 900 s gap is not less than 900 s, so the service counts as not alive; an empty run
		// time fails to parse and also gives false.
		assertFalse(PSInit.checktimediff("2026-12-16 17:00:00", "2026-12-16 17:15:00", 900));
		assertFalse(PSInit.checktimediff("", "2026-12-16 17:15:00", 900));
	}

	@Test
	public void watchdogAlarmStartsServiceOnlyWhenNotAlive() {
		AlarmManager am = app.getSystemService(AlarmManager.class);
		PSInit.SetLastRunTime(app, PSInit.currentdatetime(app));
		PSService.PSRunApp(app, true, 45 * 60 * 1000);
		// Backdating the run time after the alarm is armed makes the fired alarm, which reaches
		// PSBootReceiver, start the service.
		PSInit.SetLastRunTime(app, "2026-01-01 00:00:00");
		shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
		// Delivers the broadcast the alarm queued, so the receiver has acted before the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		PSInit.SetLastRunTime(app, PSInit.currentdatetime(app));
		PSService.PSRunApp(app, true, 45 * 60 * 1000);
		shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
