/*
 * Drives PSService against a local PushServer that reads a temporary data file, with the device id
 * fixed so request hashes can be computed. The tests cover a run's pushid 0 broadcast and watchdog
 * alarm, and switching wifi on for a fetch and back. They also cover turning fetched notes into
 * per-package broadcasts, statistic hits sent through an HTTP proxy, and the wake lock and wifi
 * after a failed hit.
 */
package com.velvelia.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PSServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String psurl;

	/**
	 * Note 1 names this app and note 2 a package that is never installed. Note 3 carries flag 1
	 * and a group whose first member is absent, so only the group's second package can get it.
	 */
	@Before
	public void startPushServer() throws Exception {
		Path data = tmp.newFile().toPath();
		Files.write(data, List.of(
			"note;en;1;com.velvelia.pushservice;m1;New level;Come and play;market://details?id=com.velvelia.pushservice;1.0;0;small_icon_notify;",
			"note;en;2;com.velvelia.absent;m2;Absent;Not installed;market://details?id=com.velvelia.absent;1.0;0;small_icon_notify;",
			"note;en;3;com.velvelia.spacegame;m3;Space;Try it;market://details?id=com.velvelia.spacegame;1.0;1;small_icon_notify;velvelia",
			"group;velvelia;com.velvelia.absent;com.velvelia.racegame",
			"page;com.velvelia.pushservice;Push Game;//img.push-host.example/a.png;<p>Fly through 40 worlds.</p>"));
		// Port 0 lets the system pick a free port, and psurl is then built from the port actually
		// bound.
		server = PushServer.start(0, data, "YOUR_SECRET_KEY");
		psurl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The server's hashes include this id, as the md5 in getPSData's request below shows.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
	}

	@After
	public void stopPushServer() {
		server.stop(0);
		// Clearing the proxy properties keeps later tests' requests from going to a stopped
		// server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * After startCommand with flags 0 and start id 1, this polls up to 10 s (200 tries of 50 ms),
	 * because the first broadcast arrives after startCommand returns.
	 */
	private ServiceController<PSService> startService() throws InterruptedException {
		ServiceController<PSService> service = Robolectric.buildService(PSService.class).create().startCommand(0, 1);
		for (int i = 0; i < 200 && shadowOf(app).getBroadcastIntents().isEmpty(); i++) {
			Thread.sleep(50);
		}
		return service;
	}

	@Test
	public void runArmsWatchdogAndSendsPushidZeroUntilCancelled() throws Exception {
		startService().startCommand(0, 2); // the watchdog's start while the task runs
		assertFalse(PSInit.GetLastRunTime(app).isEmpty());
		Intent run = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("PSService.com.velvelia.pushservice", run.getAction());
		assertEquals(0, run.getIntExtra("pushid", -1));
		AlarmManager am = app.getSystemService(AlarmManager.class);
		ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The wakeup is expected 45 minutes from now, with 60 s allowed for the test's own run
		// time.
		assertEquals(System.currentTimeMillis() + 45 * 60 * 1000, alarm.getTriggerAtMs(), 60000);
		assertEquals(PSBootReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		PSService.PSRunApp(app, false, 0);
		assertNull(shadowOf(am).peekNextScheduledAlarm());
	}

	@Test
	public void wifiIsTurnedOnForTheFetchAndSetBack() throws Exception {
		startService();
		WifiManager wifi = app.getSystemService(WifiManager.class);
		wifi.setWifiEnabled(false);
		// With wifi off, checkturnonwifistate should switch it on and return true; backupwifistate
		// then restores the off state and returns false.
		assertTrue(PSService.checkturnonwifistate());
		assertTrue(wifi.isWifiEnabled());
		assertFalse(PSService.backupwifistate());
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void getPSDataBroadcastsEachNotificationToItsInstalledGame() {
		shadowOf(app.getPackageManager()).addPackage("com.velvelia.racegame");
		// The service is created but not started, so the only broadcasts are those of the direct
		// getPSData calls.
		PSService service = Robolectric.buildService(PSService.class).create().get();
		service.getPSData("UTF-8", psurl + "psgetdata.php?psaid=device1&pslocale=en&hash=" + PushServer.md5("device1enYOUR_SECRET_KEY"), psurl, "en");
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Two rather than three: note 2's package is not installed, and note 3 goes to the group
		// member added above, with gamepackage naming it.
		assertEquals(2, sent.size());
		Intent own = sent.get(0);
		assertEquals("PSService.com.velvelia.pushservice", own.getAction());
		assertEquals(1, own.getIntExtra("pushid", 0));
		assertEquals("m1", own.getStringExtra("muid"));
		assertEquals("New level", own.getStringExtra("title"));
		assertEquals("Come and play", own.getStringExtra("text"));
		assertEquals("market://details?id=com.velvelia.pushservice", own.getStringExtra("url"));
		assertEquals("small_icon_notify", own.getStringExtra("s_icon"));
		assertEquals("Push Game", own.getStringExtra("newstitle"));
		// The page's image loses its leading slashes, and its description loses the paragraph
		// tags; the trailing separator is dropped from every field.
		assertEquals("img.push-host.example/a.png", own.getStringExtra("newsimg"));
		assertEquals("Fly through 40 worlds.", own.getStringExtra("newsdescr"));
		Intent group = sent.get(1);
		assertEquals("PSService.com.velvelia.racegame", group.getAction());
		assertEquals(3, group.getIntExtra("pushid", 0));
		assertEquals("com.velvelia.racegame", group.getStringExtra("gamepackage"));
		shadowOf(app).clearBroadcastIntents();
		// A wrong hash makes the server answer an empty body, so no package gets a note.
		service.getPSData("UTF-8", psurl + "psgetdata.php?psaid=device1&pslocale=en&hash=0", psurl, "en");
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void statisticSendsEachEventToCollectThroughTheProxy() throws Exception {
		// With the http proxy pointed at PushServer, the collect request goes there whatever host
		// it names, and the server answers by the path's last part.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		PushServer.hits.clear();
		PSService.PSSendStatistic(app, "player1", "", 7, "UA-1", "client1");
		PSService.PSSendStatistic(app, "player1", "", 8, "UA-1", "client1");
		// The hits go into a set because the two sends may arrive in either order.
		Set<String> events = new HashSet<>();
		for (int i = 0; i < 2; i++) {
			Map<String, String> hit = PushServer.hits.poll(20, TimeUnit.SECONDS);
			assertEquals("UA-1", hit.get("tid"));
			assertEquals("client1", hit.get("cid"));
			assertEquals("player1", hit.get("el"));
			events.add(hit.get("ea"));
		}
		assertEquals(Set.of("ShowNotification: 7", "ShowNotification: 8"), events);
	}

	@Test
	public void failedStatisticReleasesItsWakeLockAndLeavesWifiAsTheUserSetIt() throws Exception {
		startService();
		WifiManager wifi = app.getSystemService(WifiManager.class);
		wifi.setWifiEnabled(true);
		ShadowPowerManager power = shadowOf(app.getSystemService(PowerManager.class));
		power.setIsInteractive(false);
		HttpServer collect = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler closes the exchange without response headers, so the statistic request
		// fails.
		collect.createContext("/", exchange -> { power.setIsInteractive(true); exchange.close(); });
		collect.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(collect.getAddress().getPort()));
		// Threads present before the call are recorded, so that only the threads PSSendStatistic
		// started are joined, up to 20 s each.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		PSService.PSSendStatistic(app, "player1", "", 7, "UA-1", "client1");
		for (Thread sender : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(sender)) {
				sender.join(20000);
			}
		}
		collect.stop(0);
		// After the failure the wake lock must be released, and wifi, which was on beforehand,
		// must stay on.
		assertFalse(PSService.wl.isHeld());
		assertTrue(wifi.isWifiEnabled());
	}
}
