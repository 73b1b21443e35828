/*
 * Tests of push messages and beacons, run with the ImplicitServices shadow so that services can be
 * started from implicit intents. push() sends the broadcast and then starts the service intent the
 * receiver asked for, and pushStates() reads what the server recorded. startBeacons() sets a
 * location and Bluetooth, launches, fires the repeating alarms and starts the beacons service;
 * inRange() then puts beacons in IBeaconManager's list and watches for notification 1. stop()
 * empties that list, so no beacons carry over into the next test.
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
import android.location.Location;
import android.location.LocationManager;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Push registration, push messages and beacons, as Android delivers them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImplicitServices.class)
public class PushBeaconsTest {
	/**
	 * The uuid of every beacon that inRange and beacon build.
	 */
	static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
	/**
	 * Set when each test instance is made, before the test creates its runner.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	AppRunner run;

	@After
	public void stop() {
		IBeaconManager.setBeaconsInRange(new ArrayList<IBeacon>());
		run.stop();
	}

	Notification notification() {
		// Null until a notification with id 1 has been posted.
		return shadowOf(nm).getNotification(1);
	}

	/** A GCM message as Android delivers it: a broadcast to the app's receiver, which starts its service. */
	void push(String message, String id, String type) throws Exception {
		// Counts earlier requests, so index n below is the first one made after this broadcast.
		int n = run.asked(GCMIntentService.class.getName()).size();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.solmevo")
				.putExtra("message", message).putExtra("pushid", id).putExtra("message_type", type));
		assertTrue(run.until(() -> run.asked(GCMIntentService.class.getName()).size() > n, 5));
		// The service is not started by itself here; the test starts the intent the receiver asked
		// for.
		run.startService(run.asked(GCMIntentService.class.getName()).get(n));
	}

	List<String> pushStates() throws Exception {
		List<String> states = new ArrayList<String>();
		// Each record becomes "push state", for example "77 received".
		for (JSONObject r : run.records("pushstate"))
			states.add(r.getString("push") + " " + r.getString("state"));
		return states;
	}

	@Test
	public void pushRegistration() throws Exception {
		run = new AppRunner(AppRunner.SAMPLE);
		run.launchHome();
		// Only ELAPSED_REALTIME_WAKEUP alarms are fired, by starting the intents they carry.
		for (ScheduledAlarm a : run.alarms())
			if (a.type == AlarmManager.ELAPSED_REALTIME_WAKEUP)
				run.startService(shadowOf(a.operation).getSavedIntent());
		// Exactly one registration reaches the server, and its id must equal the one stored in the
		// push preferences.
		assertTrue(run.until(() -> run.records("push").size() == 1, 10));
		String id = run.records("push").get(0).getString("registrationid");
		assertEquals(id, PushService.getGCMPreferences(app).getString("registration_id", null));
	}

	@Test
	public void pushReceived() throws Exception {
		run = new AppRunner(AppRunner.SAMPLE);
		// An "url" push shows its message as the notification text, and tapping it opens the main
		// activity.
		push("{\"open\":\"url\",\"message\":\"Sale today\"}", "77", "gcm");
		assertTrue(run.until(() -> notification() != null, 10));
		assertEquals("Sale today", shadowOf(notification()).getContentText());
		Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(AppsBuilderMain.class.getName(), tap.getComponent().getClassName());
		run.launch(tap);
		assertTrue(run.until(() -> run.texts().contains("Sale today"), 10));
		// Opening the message must add "read" after "received", in that order.
		assertTrue(run.until(() -> pushStates().equals(Arrays.asList("77 received", "77 read")), 10));
	}

	@Test
	public void pushRules() throws Exception {
		run = new AppRunner(AppRunner.SAMPLE);
		// A body that is not JSON and a send_error message must both be dropped: the only state
		// recorded is for push 80.
		push("not json", "78", "gcm");
		push("{\"open\":\"url\",\"message\":\"Failed\"}", "79", "send_error");
		push("{\"open\":\"link\",\"message\":\"Our news\",\"url\":\"http://localhost:18765/files/pages/about.html\"}", "80", "gcm");
		assertTrue(run.until(() -> notification() != null, 10));
		Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
		// A "link" push opens its url in a VIEW intent rather than in the app.
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals("http://localhost:18765/files/pages/about.html", tap.getDataString());
		assertTrue(run.until(() -> !pushStates().isEmpty(), 5));
		assertEquals(Arrays.asList("80 received"), pushStates());
	}

	/** The device at the sample's Milan beacon with Bluetooth on; the app started, then its 5-minute alarm. */
	void startBeacons() throws Exception {
		Location at = new Location("gps");
		at.setLatitude(45.4645);
		at.setLongitude(9.1905);
		// The time is set to now so the location is current.
		at.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", at);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		run.launchHome();
		for (ScheduledAlarm a : run.alarms())
			if (a.interval > 0)
				run.startService(shadowOf(a.operation).getSavedIntent());
		String action = "com.solmevo.intent.action.beacons_services";
		assertTrue(run.until(() -> run.asked(action).size() > 0, 10));
		// Starts the first beacons service intent that was asked for.
		run.startService(run.asked(action).get(0));
	}

	/** Puts beacons of the sample's uuid in range (minor, rssi at txPower -59) and says whether one shows this message. */
	boolean inRange(String message, int... minorRssi) throws Exception {
		List<IBeacon> beacons = new ArrayList<IBeacon>();
		// Arguments come in pairs of minor and rssi; every beacon has major 1 and txPower -59.
		for (int i = 0; i < minorRssi.length; i += 2)
			beacons.add(new IBeacon(UUID, 1, minorRssi[i], -59, minorRssi[i + 1]));
		// Clears earlier notifications so an old one is not taken for a new sighting.
		nm.cancelAll();
		IBeaconManager.setBeaconsInRange(beacons);
		// When none is expected the wait is only 3, since it must run out to pass.
		boolean shown = run.until(() -> notification() != null, message == null ? 3 : 10);
		// Beacons leave range after each check, so the next call starts from none.
		IBeaconManager.setBeaconsInRange(new ArrayList<IBeacon>());
		// With a null message it passes only if nothing was shown; otherwise a notification must
		// show that exact text.
		return message == null ? !shown : shown && message.equals(shadowOf(notification()).getContentText());
	}

	@Test
	public void beacons() throws Exception {
		// Leak watching starts before the runner, so cursors the beacons service opens afterwards
		// are tracked.
		BackgroundTest.watchLeaks();
		run = new AppRunner(AppRunner.SAMPLE);
		startBeacons();
		// Beacon minor 1 at rssi -62 gives the welcome notification, and tapping it opens
		// BeaconsDisplay with that message.
		assertTrue(inRange("Welcome to our Milan shop!", 1, -62));
		run.launch(shadowOf(notification().contentIntent).getSavedIntent());
		assertTrue(run.current() instanceof BeaconsDisplay);
		assertTrue(run.until(() -> run.texts().contains("Welcome to our Milan shop!"), 5));
		// The beacons service must leave no cursor open.
		assertEquals("[]", BackgroundTest.leakedCursors("BeaconsService").toString());
	}

	JSONObject beacon(int id, boolean enabled, String message, String distance, String redirect, int timeout) throws Exception {
		// minor equals id, major is 1, and every beacon stands at the same coordinates.
		return new JSONObject().put("id", id).put("enabled", enabled).put("uuid", UUID).put("major", 1).put("minor", id)
				.put("latitude", 45.4642).put("longitude", 9.19).put("message", message).put("redirect_url", redirect)
				.put("distance", distance).put("timeout", timeout);
	}

	@Test
	public void beaconRules() throws Exception {
		run = new AppRunner(AppRunner.SAMPLE);
		JSONObject infos = run.json("apps/1000/infos.json");
		// The app is launched once with beacons 1 and 3, then the file is rewritten: beacon 1 gets
		// a new message, beacon 2 is added with a redirect, beacon 4 is disabled, and beacon 3 is
		// gone.
		run.write("apps/1000/infos.json", infos.put("beacons", new JSONArray().put(beacon(1, true, "Old", "medium", "", 60))
				.put(beacon(3, true, "Gone", "long", "", 60))));
		run.launchHome();
		String page = "http://localhost:18765/files/pages/about.html";
		run.write("apps/1000/infos.json", infos.put("beacons", new JSONArray().put(beacon(1, true, "Medium", "medium", "", 60))
				.put(beacon(2, true, "Short", "short", page, 0)).put(beacon(4, false, "Off", "long", "", 60))));
		startBeacons();
		// None of these shows a notification: beacon 1 at -78, beacon 2 at -69, beacon 3 only in
		// the first list, and beacon 4 disabled.
		assertTrue(inRange(null, 1, -78, 2, -69, 3, -59, 4, -59));
		// Beacon 1 at -69 shows its message from the newer list, not "Old".
		assertTrue(inRange("Medium", 1, -69));
		// Beacon 1 seen again right after, even at -59, shows nothing; its timeout is 60.
		assertTrue(inRange(null, 1, -59));
		// Beacon 2 at -62 shows its message, and its notification opens a fragment activity whose
		// json option url is the redirect page.
		assertTrue(inRange("Short", 2, -62));
		run.launch(shadowOf(notification().contentIntent).getSavedIntent());
		assertTrue(run.until(() -> run.current() instanceof AppsBuilderFragmentActivity, 5));
		assertEquals(page, new JSONObject(run.current().getIntent().getStringExtra("json")).getJSONObject("option").getString("url"));
	}
}
