/*
 * Runs one Robolectric scenario on the sample data with a second app, 2000, built from app 1000
 * and given a single page. The ID prompt is fed invalid IDs before a valid one. After app 2000's
 * home shows, the reload menu item returns to the prompt with the last ID filled in. Clear cache
 * is then checked against a file planted in the cache directory.
 */
package com.solmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The preview build (R.string.demo "1"): the App ID prompt, the app it loads, clear cache, reload. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class DemoTest {
	private AppRunner run;

	@After
	public void stop() {
		run.stop();
	}

	/**
	 * True once every given text is on screen at the same time, in any order, within the until
	 * limit of 30.
	 */
	private boolean see(String... texts) throws Exception {
		return run.until(() -> run.texts().containsAll(Arrays.asList(texts)), 30);
	}

	/**
	 * Launches and waits for the prompt's label before returning the input, so callers never type
	 * into a screen that has not shown yet.
	 */
	private EditText prompt() throws Exception {
		run.launchApp();
		assertTrue(see("Application ID:"));
		return (EditText) run.current().findViewById(R.id.username);
	}

	@Test
	public void promptLoadsTheAppOfTheIdGivenAndRemembersIt() throws Exception {
		run = new AppRunner(AppRunner.SAMPLE);
		// App 2000 reuses app 1000's styles and infos but replaces its categories with one page
		// named Demo page, so seeing that page proves 2000 was loaded and not 1000.
		new File(run.data, "apps/2000").mkdirs();
		Files.copy(new File(run.data, "apps/1000/styles.json").toPath(), new File(run.data, "apps/2000/styles.json").toPath());
		run.write("apps/2000/infos.json", run.json("apps/1000/infos.json").put("categories", new JSONArray().put(HomeTest.page("Demo page"))));
		EditText prompt = prompt();
		// The empty ID and a non-numeric ID must both get the same refusal; the dialog's button is
		// clicked to get back to the prompt before the next try.
		for (String id : new String[] { "", "abc" }) {
			prompt.setText(id);
			run.tap("OK");
			assertTrue(see("Please insert a valid App ID."));
			run.current().findViewById(R.id.mbButton).performClick();
			assertTrue(see("Application ID:"));
		}
		prompt.setText("2000");
		run.tap("OK");
		Activity home = run.home();
		assertTrue(see("Demo page"));
		assertFalse(run.texts().contains("Welcome"));
		assertTrue(shadowOf(home).getOptionsMenu().findItem(R.id.reload).isVisible());
		shadowOf(home).clickMenuItem(R.id.reload);
		run.step();
		// Reload must finish the home and bring back the prompt activity, not stack a new prompt
		// on top of it.
		assertTrue(home.isFinishing() && run.current() instanceof AppsBuilderMain);
		assertTrue(see("Application ID:"));
		assertEquals("2000", ((EditText) run.current().findViewById(R.id.username)).getText().toString());
		// The file sits under app 1000's cache folder while app 2000 is loaded, so Clear cache
		// must remove cached files beyond those of the app shown.
		File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "AppsBuilder/1000/images/cached");
		image.getParentFile().mkdirs();
		assertTrue(image.createNewFile());
		run.tap("Clear cache");
		assertTrue(see("Cache cleared."));
		assertFalse(image.exists());
	}
}
