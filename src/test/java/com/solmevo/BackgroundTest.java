/*
 * Robolectric tests of what the app does away from its screens: registering the device, sending
 * page-view statistics, and the alarm-driven services that report the location and ask for the
 * beacons service. Each test sets the device state Robolectric exposes, namely the Android id, the
 * last known location and Bluetooth, and then launches the app on a copy of the sample data. It
 * fires the app's repeating alarm by hand through AppRunner.startService and reads what the server
 * recorded under records/. The ImplicitServices shadow applies to the whole class. The @After
 * method restores the static GooglePlayServicesUtil.installed flag, which
 * locationWithoutPlayServices clears.
 */
package com.solmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.solmevo.Other.DatabaseHelper;

import dalvik.system.CloseGuard;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Device registration, page statistics, the background services and the location, as Android runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImplicitServices.class)
public class BackgroundTest {
	/**
	 * The action of the intent the repeating alarm fires, and the action of the beacons service
	 * the app asks for.
	 */
	static final String SERVICES = "com.solmevo.intent.action.services", BEACONS = "com.solmevo.intent.action.beacons_services";
	final Application app = RuntimeEnvironment.getApplication();
	AppRunner run;

	@After
	public void stop() {
		GooglePlayServicesUtil.installed = true;
		run.stop();
	}

	/** The device (its id, location and Bluetooth) as the test sets it, then the app started on the sample. */
	void start(Location at, boolean bluetooth) throws Exception {
		// A fixed Android id lets the device record be checked by its value.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
		if (at != null)
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(at.getProvider(), at);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth);
		// The runner is kept when a test has already built it to edit the sample before starting.
		if (run == null)
			run = new AppRunner(AppRunner.SAMPLE);
		run.launchHome();
	}

	/**
	 * The time matters where an older fix has to compete with a newer one.
	 */
	static Location fix(String provider, double lat, double lng, float accuracy, long time) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		l.setTime(time);
		return l;
	}

	/** Fires the 5-minute alarm as Android would and waits for its location report (the n-th). */
	void wakeUp(int n) throws Exception {
		// Only alarms with a repeating interval are fired, each through the service that its saved
		// intent resolves to.
		for (ScheduledAlarm a : run.alarms())
			if (a.interval > 0)
				run.startService(shadowOf(a.operation).getSavedIntent());
		// Reports add up across a test, so n must be one more than at the previous wakeUp.
		assertTrue(run.until(() -> run.records("coords").size() == n, 20));
		// One more second of stepping lets work that follows the report finish before the caller
		// checks it.
		run.until(() -> false, 1);
	}

	String notification() {
		// Gives the text of notification id 1, or null when none is posted.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		return n == null ? null : String.valueOf(shadowOf(n).getContentText());
	}

	@Test
	public void deviceRegistration() throws Exception {
		start(fix("gps", 41.9, 12.5, 10, System.currentTimeMillis()), false);
		assertTrue(run.until(() -> run.records("devices").size() == 1, 10));
		JSONObject device = run.records("devices").get(0);
		assertEquals("dev42", device.getString("device"));
		assertEquals("1.0", device.getString("version"));
		String id = device.getString("appsbuilderid");
		assertEquals(id, AppsBuilderApplication.getAppsBuilderId(app));
		wakeUp(1);
		assertEquals(id, run.records("coords").get(0).getString("id"));
	}

	/** Opens these sections from the home screen and comes back, as a user does. */
	void open(String... sections) throws Exception {
		for (String section : sections) {
			// Each tap must push one activity; finishing it and waiting for the count to drop back
			// returns to the home screen.
			int n = run.activities.size();
			run.tap(section);
			assertTrue(run.until(() -> run.activities.size() > n, 10));
			run.current().finish();
			run.until(() -> run.activities.size() == n, 5);
		}
	}

	List<String> pids() throws Exception {
		List<String> pids = new ArrayList<String>();
		// Each record's pid sits inside its event object.
		for (JSONObject r : run.records("pids"))
			pids.add(r.getJSONObject("event").get("pid").toString());
		return pids;
	}

	/**
	 * A copy-on-write list, because CloseGuard reports arrive from finalization, not from the test
	 * thread.
	 */
	static final List<String> leaks = new CopyOnWriteArrayList<String>();

	/** From now on notes each closable that the app leaves open for the collector, with where it was opened. */
	static void watchLeaks() {
		leaks.clear();
		// Once enabled, guarded objects that are finalized while still open call the reporter
		// below.
		CloseGuard.setEnabled(true);
		CloseGuard.setReporter((message, site) -> leaks.add(site + Arrays.toString(site.getStackTrace())));
	}

	/** The cursors that this class of the app opened and left open, once the collector has run. */
	static List<String> leakedCursors(String cls) throws InterruptedException {
		// Three rounds of collection, finalization and a short sleep give unreachable cursors time
		// to be finalized and reported.
		for (int i = 0; i < 3; i++) {
			System.gc();
			System.runFinalization();
			Thread.sleep(200);
		}
		List<String> found = new ArrayList<String>();
		// A leak counts when its text names Cursor.close and its opening stack passes through the
		// given class.
		for (String leak : leaks)
			if (leak.contains("Cursor.close") && leak.contains("com.solmevo." + cls))
				found.add(leak);
		return found;
	}

	@Test
	public void pageStatistics() throws Exception {
		watchLeaks();
		run = new AppRunner(AppRunner.SAMPLE);
		JSONObject infos = run.json("apps/1000/infos.json"), about = infos.getJSONArray("categories").getJSONObject(1);
		// The about page's page_id is moved into option.pid, with 102 replaced by "about us", so
		// the pid comes from the page option.
		about.getJSONObject("option").put("pid", about.remove("page_id").toString().replace("102", "about us"));
		run.write("apps/1000/infos.json", infos);
		start(null, false);
		open("Welcome", "About us", "Welcome", "Photos", "Welcome");
		// Five page opens must give five records, in the order the pages were opened.
		assertTrue(run.until(() -> run.records("pids").size() == 5, 10));
		assertEquals("[101, about us, 101, 104, 101]", pids().toString());
		run.until(() -> false, 1);
		// An empty local events table shows that the app removed each event once the server had
		// it.
		assertEquals(0, DatabaseUtils.queryNumEntries(new DatabaseHelper(app).getReadableDatabase(), "events"));
		assertEquals("[]", leakedCursors("DBEventsAdapter").toString());
	}

	@Test
	public void pageStatisticsKeptUntilTaken() throws Exception {
		start(null, false);
		File pids = new File(run.data, "records/pids.jsonl");
		// With a directory at the records file's path the server cannot append to it, so these
		// five views stay with the app.
		pids.mkdirs();
		open("Welcome", "About us", "News", "Photos", "About us");
		run.until(() -> false, 5);
		// Once the directory is removed, the next page view's upload carries all six, oldest
		// first.
		pids.delete();
		open("Welcome");
		assertTrue(run.until(() -> run.records("pids").size() == 6, 10));
		assertEquals("[101, 102, 103, 104, 102, 101]", pids().toString());
	}

	@Test
	public void backgroundServices() throws Exception {
		start(fix("gps", 45.4645, 9.1905, 10, System.currentTimeMillis()), true);
		Intent services = null, push = null;
		// The two alarms differ by type: the RTC one repeating every 300000 ms, five minutes,
		// fires the services intent, and the ELAPSED_REALTIME_WAKEUP one starts PushService.
		for (ScheduledAlarm a : run.alarms())
			if (a.type == AlarmManager.RTC && a.interval == 300000)
				services = shadowOf(a.operation).getSavedIntent();
			else if (a.type == AlarmManager.ELAPSED_REALTIME_WAKEUP)
				push = shadowOf(a.operation).getSavedIntent();
		assertEquals(SERVICES, services.getAction());
		assertEquals(PushService.class.getName(), push.getComponent().getClassName());
		assertTrue(push.getBooleanExtra("gcm", false));
		wakeUp(1);
		assertEquals("45.4645", run.records("coords").get(0).getString("lat"));
		assertEquals("9.1905", run.records("coords").get(0).getString("long"));
		// With Bluetooth on, a services run asks for the beacons service once.
		assertTrue(run.until(() -> run.asked(BEACONS).size() == 1, 5));
	}

	@Test
	public void backgroundServicesRules() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		start(fix("gps", 45.4645, 9.1905, 10, System.currentTimeMillis()), false);
		wakeUp(1);
		// With Bluetooth off, the first run posts a reminder; after it has been cleared, the
		// second run posts none.
		assertEquals("Bluetooth disabled, please enable to enjoy the full app", notification());
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		wakeUp(2);
		assertEquals(null, notification());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		wakeUp(3);
		// With Bluetooth turned on, the beacons service is asked for once.
		assertEquals(1, run.asked(BEACONS).size());
		run.startService(run.asked(BEACONS).get(0));
		wakeUp(4);
		// Once the beacons service has been started, the next run does not ask for it again.
		assertEquals(1, run.asked(BEACONS).size());
		shadowOf(lm).setLastKnownLocation("gps", fix("gps", 45.48, 9.19, 10, System.currentTimeMillis()));
		int binds = run.asked(ABServerService.class.getName()).size();
		wakeUp(5);
		// After the fix moves from 45.4645 to 45.48 latitude, the run makes no further start or
		// bind of ABServerService.
		assertEquals(binds, run.asked(ABServerService.class.getName()).size());
	}

	@Test
	public void locationWithoutPlayServices() throws Exception {
		// With the flag cleared, the location has to come from LocationManager's providers.
		GooglePlayServicesUtil.installed = false;
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		long now = System.currentTimeMillis();
		shadowOf(lm).setProviderEnabled("network", true);
		run = new AppRunner(AppRunner.SAMPLE);
		run.launchApp();
		shadowOf(lm).simulateLocation(fix("network", 41.9, 12.5, 100, now));
		// The network fix is fresh but 100 m accurate, while the gps fix is 10 m accurate but
		// 3600000 ms, one hour, old.
		shadowOf(lm).simulateLocation(fix("gps", 45.46, 9.19, 10, now - 3600000));
		run.home();
		wakeUp(1);
		// gps now has a fresh fix, but one only 5000 m accurate.
		shadowOf(lm).setLastKnownLocation("gps", fix("gps", 45.46, 9.19, 5000, now));
		wakeUp(2);
		List<String> at = new ArrayList<String>();
		for (JSONObject r : run.records("coords"))
			at.add(r.getString("lat"));
		// The first report took the gps latitude 45.46, and the second took the network's 41.9
		// over the 5000 m gps fix.
		assertEquals("[45.46, 41.9]", at.toString());
	}
}
