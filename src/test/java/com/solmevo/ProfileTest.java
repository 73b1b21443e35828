/*
 * Tests of the user profile: a session comes from either a login or a profile stored directly in
 * the application, then profile() opens the profile from the home's menu and edit() opens the edit
 * screen and types a new location. Both helpers act on run.current(), so edit() needs the profile
 * already open. The tests check the local stored profile and the server's records after a
 * successful update, and that a refused update leaves the stored profile as it was.
 */
package com.solmevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.solmevo.Other.CircularImageView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user's profile: shown from the home's profile menu item, edited and saved to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * A new runner is made in each test, and stop() ends it.
	 */
	AppRunner run;

	@After
	public void stop() {
		run.stop();
	}

	/** Opens the profile from the home's menu. */
	Activity profile() throws Exception {
		Activity home = run.current();
		// Retried until the home's options menu handles the item with this id, since the menu may
		// not be ready yet.
		assertTrue(run.until(() -> shadowOf(home).getOptionsMenu().performIdentifierAction(16777202, 0), 10));
		// Done once a new activity with the edit icon is current.
		assertTrue(run.until(() -> run.current() != home && run.current().findViewById(R.id.ic_edit) != null, 20));
		return run.current();
	}

	/** Opens the profile's edit screen and changes the location there. */
	Activity edit(String location) throws Exception {
		run.current().findViewById(R.id.ic_edit).performClick();
		// The update button marks the edit screen.
		assertTrue(run.until(() -> run.current().findViewById(R.id.b_update) != null, 20));
		Activity edit = run.current();
		((EditText) edit.findViewById(R.id.e_location)).setText(location);
		return edit;
	}

	@Test
	public void profileShowsAndSavesItsEditsWithANewPicture() throws Exception {
		run = new AppRunner(AppRunner.SAMPLE);
		JSONObject infos = run.json("apps/1000/infos.json");
		// Turning auth on makes launchApp show the login screen first.
		infos.getJSONObject("pageoption").getJSONObject("auth").put("enable", true);
		run.write("apps/1000/infos.json", infos);
		run.launchApp();
		assertTrue(run.until(() -> run.texts().contains("Login"), 30));
		((EditText) run.current().findViewById(R.id.username)).setText("mario");
		((EditText) run.current().findViewById(R.id.password)).setText("rossi");
		run.tap("Login");
		// While the main activity is still current, any OK dialog is dismissed; the wait ends once
		// the app has left AppsBuilderMain.
		assertTrue(run.until(() -> {
			if (run.texts().contains("OK") && run.current() instanceof AppsBuilderMain)
				run.tap("OK");
			return !(run.current() instanceof AppsBuilderMain);
		}, 30));
		assertTrue(profile().findViewById(R.id.thumb) instanceof CircularImageView);
		// The profile shows the account's fields as the server returned them at login.
		assertTrue(run.texts().containsAll(Arrays.asList("mario", "Mario Rossi", "mario@example.com", "Milan")));

		Activity edit = edit("Rome");
		// "Change picture" starts a chooser; the test answers it with a local image file as if it
		// had been picked.
		run.tap("Change picture");
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(FormTest.file("me.png"))));
		run.tap("Update");
		assertTrue(run.until(() -> run.texts().contains("Update successfully"), 20));
		// The profile stored on the device must hold the new location and equal the user_profile
		// of the first profiles record on the server.
		JSONObject stored = new JSONObject(((AppsBuilderApplication) edit.getApplication()).getUserProfile(edit));
		assertEquals("Rome", stored.getString("location"));
		assertEquals(run.records("profiles").get(0).getJSONObject("user_profile").toString(), stored.toString());

		edit.finish();
		// Waits until the edit screen has closed before reopening the profile.
		assertTrue(run.until(() -> run.current() != edit, 5));
		ImageView thumb = (ImageView) profile().findViewById(R.id.thumb);
		assertTrue(run.texts().contains("Rome"));
		// The new picture loads later, so the test waits for a bitmap 40 pixels wide.
		assertTrue(run.until(() -> thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 40, 20));
	}

	@Test
	public void updateRefusedByTheServerKeepsTheStoredProfile() throws Exception {
		run = new AppRunner(AppRunner.SAMPLE);
		AppsBuilderApplication app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
		String anonymous = "{\"username\":\"anna\",\"first_name\":\"Anna\",\"location\":\"Turin\",\"editable\":true}";
		// A profile is put straight into the application's storage and the logout button turned
		// on, so the home has a session without any login.
		app.setUserProfile(app, anonymous);
		app.setButtonLogout(app, true, true);
		run.launchHome();
		profile();
		assertTrue(run.texts().containsAll(Arrays.asList("anna", "Turin")));
		edit("Rome");
		run.tap("Update");
		assertTrue(run.until(() -> run.texts().contains("Update unsuccessfully"), 20));
		// After the refusal the stored string must be exactly the original, not partly updated.
		assertEquals(anonymous, app.getUserProfile(app));
	}
}
