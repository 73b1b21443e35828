/*
 * Robolectric tests of the login flows against the local server: a username and password gate with
 * a register page, an access code with an open server session and a timeout, cancelling the gate,
 * a login inside one page, Facebook login, and the home menu's profile and logout items. Each test
 * rewrites the sample's JSON config before it launches the app. It then checks what is on screen,
 * what the app keeps in its shared preferences and what the server recorded under records/. The
 * @After method stops the server that each test starts through AppRunner.
 */
package com.solmevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** The login gate, Facebook login, logout and the profile menu, from the start. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
	/**
	 * The text of the dialog the app shows for rejected credentials.
	 */
	static final String FAILED = "Login Failed. Please check your credentials and try again";
	AppRunner run;

	@After
	public void stop() {
		run.stop();
	}

	/** The sample app without promo, its app-level auth replaced. */
	void app(String auth) throws Exception {
		// The config is written before launchApp, so the app started afterwards sees it.
		run = new AppRunner(AppRunner.SAMPLE);
		JSONObject infos = run.json("apps/1000/infos.json"), server = run.json("apps/1000/server.json");
		infos.getJSONObject("pageoption").put("auth", new JSONObject(auth));
		run.write("apps/1000/infos.json", infos);
		run.write("apps/1000/server.json", server.put("promo", ""));
	}

	/**
	 * Polls for up to 30 seconds while the looper and the app's threads run.
	 */
	boolean shows(String text) throws Exception {
		return run.until(() -> run.texts().contains(text), 30);
	}

	/**
	 * Home means the current activity is something other than the AppsBuilderMain splash.
	 */
	boolean home() throws Exception {
		return run.until(() -> run.current() != null && !(run.current() instanceof AppsBuilderMain), 30);
	}

	void type(int id, String text) {
		((EditText) run.current().findViewById(id)).setText(text);
	}

	SharedPreferences prefs() {
		return run.current().getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
	}

	/**
	 * String.valueOf turns a missing key into the text null, so contains checks fail instead of
	 * throwing.
	 */
	String prefs(String key) {
		return String.valueOf(prefs().getAll().get(key));
	}

	@Test
	public void loginGate() throws Exception {
		// The timeout is in seconds, and the relative registerurl is resolved against the local
		// server.
		app("{type:'userpwd',timeout:3600,services:{internal:{}},registerurl:'/files/pages/about.html'}");
		run.launchApp();
		assertTrue(run.texts().toString(), shows("Login"));
		run.tap("Register");
		// step starts the activity that the tap asked for.
		run.step();
		assertTrue(run.current() instanceof AppsBuilderFragmentActivity);
		assertEquals("http://localhost:18765/files/pages/about.html",
			new JSONObject(run.current().getIntent().getStringExtra("json")).getJSONObject("option").get("url"));
		// Finishing and stepping removes the register page and returns to the login form.
		run.current().finish();
		run.step();
		type(R.id.username, "mario");
		type(R.id.password, "bad");
		run.tap("Login");
		// A wrong password brings the failure dialog; OK dismisses it and leaves the form for a
		// second try.
		assertTrue(shows(FAILED));
		run.tap("OK");
		assertTrue(shows("Login"));
		type(R.id.password, "rossi");
		run.tap("Login");
		assertTrue(run.texts().toString(), home());
		// Both the stored profile and the first session the server recorded point to user 1,
		// Mario.
		assertTrue(prefs("user_profile").contains("\"first_name\":\"Mario\""));
		assertEquals("1", run.records("sessions").get(0).getString("user"));
	}

	@Test
	public void codeOpenSessionAndTimeout() throws Exception {
		app("{type:'code',timeout:3600,services:{internal:{}}}");
		run.launchApp();
		assertTrue(shows("Login"));
		type(R.id.code, "ABC123");
		run.tap("Login");
		assertTrue(home());
		// the server's open session lets the user in and sends the profile
		prefs().edit().remove("auth_timeout").remove("user_profile").commit();
		run.launchApp();
		assertTrue(home());
		assertTrue(prefs("user_profile").contains("\"username\":\"guest\""));
		// no session on the server: the login stays valid for the timeout, then the form again
		new File(run.data, "records/sessions.jsonl").delete();
		// 3500000 ms ago is 100 seconds inside the 3600-second timeout, so the stored login still
		// holds.
		prefs().edit().putLong("auth_timeout", System.currentTimeMillis() - 3500000).commit();
		run.launchApp();
		assertTrue(home());
		// 3601000 ms ago is one second past the timeout, so the form comes back.
		prefs().edit().putLong("auth_timeout", System.currentTimeMillis() - 3601000).commit();
		run.launchApp();
		assertTrue(shows("Login"));
	}

	@Test
	public void cancelClosesApp() throws Exception {
		app("{type:'userpwd',services:{internal:{}}}");
		Activity main = run.launchApp();
		assertTrue(shows("Cancel"));
		run.tap("Cancel");
		// Cancel finishes the splash activity, which step then destroys.
		assertTrue(run.until(() -> main.isDestroyed(), 10));
	}

	@Test
	public void pageGate() throws Exception {
		run = new AppRunner(AppRunner.SAMPLE);
		JSONObject infos = run.json("apps/1000/infos.json");
		// Element 9 is a page with its own login, so Members is the only section on the home
		// screen.
		run.write("apps/1000/infos.json", infos.put("categories", new JSONArray().put(infos.getJSONArray("categories").get(9))));
		run.launchHome();
		run.tap("Members");
		assertTrue(shows("Login"));
		type(R.id.username, "mario");
		type(R.id.password, "rossi");
		run.tap("Login");
		// the page's content, no longer under the login view
		WebView web = (WebView) run.current().findViewById(R.id.webcontent).findViewById(R.id.content);
		assertTrue(run.until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 30));
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Members area"));
		// A height of 0 shows that the login view collapsed once the user signed in.
		assertEquals(0, run.current().findViewById(R.id.auth).getHeight());
	}

	@Test
	public void facebookLogin() throws Exception {
		// With no type set, the gate offers only the Facebook service, given a test app id.
		app("{timeout:3600,services:{facebook:{id:'42'}}}");
		run.launchApp();
		assertTrue(shows("Login with Facebook"));
		run.tap("Login with Facebook");
		assertTrue(home());
		// Facebook users get a user_id starting with fb; the wait covers the profile being stored
		// after home shows.
		assertTrue(run.until(() -> prefs("user_profile").contains("\"user_id\":\"fb"), 10));
		// The server received exactly the profile the app stored.
		assertEquals(new JSONObject(prefs("user_profile")).toString(), run.records("profiles").get(0).getJSONObject("user_profile").toString());
		prefs().edit().remove("user_profile").commit();
		com.facebook.Session.setActiveSession(null); // a new process, Android bringing back the home screen
		Activity home = run.current();
		RoboMenu menu = new RoboMenu(home);
		home.onPrepareOptionsMenu(menu);
		// Item 16777201 is the one that logoutAndProfileMenu checks has the title logout.
		home.onOptionsItemSelected(menu.findItem(16777201));
		run.step();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		// Confirming the dialog destroys home, and the relaunch shows the Facebook gate again, so
		// the session did not survive.
		assertTrue(run.until(() -> home.isDestroyed(), 20));
		run.launchApp();
		assertTrue(shows("Login with Facebook"));
	}

	@Test
	public void logoutAndProfileMenu() throws Exception {
		app("{type:'userpwd',timeout:3600,services:{internal:{}}}");
		run.launchApp();
		assertTrue(shows("Login"));
		type(R.id.username, "mario");
		type(R.id.password, "rossi");
		run.tap("Login");
		assertTrue(home());
		Activity home = run.current();
		RoboMenu menu = new RoboMenu(home);
		home.onPrepareOptionsMenu(menu);
		// With a stored profile the menu offers profile and hides logout; without a profile it is
		// the other way round.
		assertNull(menu.findItem(16777201));
		assertEquals("profile", menu.findItem(16777202).getTitle());
		home.onOptionsItemSelected(menu.findItem(16777202));
		run.step();
		// The profile item opens the fragment activity hosting UserProfileFragment.
		assertEquals(UserProfileFragment.class.getName(), run.current().getIntent().getStringExtra("fragmentClass"));
		run.current().finish();
		run.step();
		// no stored profile: logout
		prefs().edit().remove("user_profile").commit();
		menu = new RoboMenu(home);
		home.onPrepareOptionsMenu(menu);
		assertNull(menu.findItem(16777202));
		assertEquals("logout", menu.findItem(16777201).getTitle());
		home.onOptionsItemSelected(menu.findItem(16777201));
		run.step();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Are you sure to logout?", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		dialog.findViewById(R.id.ok).performClick();
		assertTrue(run.until(() -> home.isDestroyed(), 20));
		// Logout adds a second session record whose user is null.
		assertTrue(run.records("sessions").get(1).isNull("user"));
		run.launchApp();
		assertTrue(shows("Login"));
	}
}
