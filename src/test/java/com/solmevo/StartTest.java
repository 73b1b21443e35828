/*
 * Checks the start of the sample app: the splash leading to the category home and a second start
 * served from the cache, starts that survive a pause or recreation, the error shown when the app's
 * data is missing or has no categories, and a launch from a push. A new runner is made before each
 * test and stopped after it.
 */
package com.solmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The release start, its failures, the start from the cache and the start from a push. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Exact message, with its \n\r, that must appear among the texts.
	 */
	private static final String ERROR = "Error Loading the App!!\n\rCheck your internet connection!!";
	private AppRunner run;

	@Before
	public void start() throws Exception {
		run = new AppRunner(AppRunner.SAMPLE);
	}

	@After
	public void stop() {
		run.stop();
	}

	private boolean see(String... texts) throws Exception {
		return run.until(() -> run.texts().containsAll(Arrays.asList(texts)), 30);
	}

	@Test
	public void startOpensHomeAndSecondStartReadsTheCache() throws Exception {
		// Held only weakly, so the test can tell when the closed splash activity has been
		// collected.
		WeakReference<Activity> splash = new WeakReference<Activity>(run.launchApp());
		assertTrue(run.home() instanceof AppsBuilderFragmentActivityCategory);
		assertEquals(1, run.activities.size());
		assertTrue(see("Welcome", "About us", "News"));
		assertTrue(run.until(() -> { System.gc(); return splash.get() == null; }, 10)); // the closed splash screen is let go
		File[] cached = new File[2];
		for (int i = 0; i < 2; i++) {
			cached[i] = Utilities.getPathFile(run.current(), "json", "http://localhost:18765/v2/app_info/1000/" + (i == 0 ? "infos" : "styles"));
			// Both cached files are backdated to 1000 ms; if the second start rewrote them, their
			// times would change and the later check would fail.
			assertTrue(cached[i].setLastModified(1000));
		}
		run.launchHome();
		assertTrue(see("Welcome", "About us", "News"));
		for (File f : cached)
			assertEquals(1000, f.lastModified());
	}

	@Test
	public void leavingOrTurningDuringTheSplashStillOpensHome() throws Exception {
		run.launchApp();
		// Pauses, saves state and stops the splash, waits up to 2, then restarts and resumes it;
		// the home must still open.
		run.activities.get(0).pause().saveInstanceState(new Bundle()).stop();
		run.until(() -> false, 2);
		run.activities.get(0).restart().resume();
		assertTrue(run.home() instanceof AppsBuilderFragmentActivityCategory);
		run.launchApp();
		// Recreates the newest activity of the second launch, as a rotation would, and the home
		// must still open.
		run.activities.get(run.activities.size() - 1).recreate();
		assertTrue(run.home() instanceof AppsBuilderFragmentActivityCategory);
	}

	@Test
	public void appMissingOrWithoutCategoriesShowsError() throws Exception {
		// With styles.json moved out of the app folder, the server answers 404 for styles, which
		// must show the error.
		new File(run.data, "apps/1000/styles.json").renameTo(new File(run.data, "styles.json"));
		run.launchApp();
		assertTrue(see(ERROR));
		new File(run.data, "styles.json").renameTo(new File(run.data, "apps/1000/styles.json"));
		// With styles back but an empty categories array, the same error must show, and the app
		// must stay on the launched activity.
		run.write("apps/1000/infos.json", run.json("apps/1000/infos.json").put("categories", new JSONArray()));
		Activity main = run.launchApp();
		assertTrue(see(ERROR));
		assertEquals(main, run.current());
	}

	@Test
	public void pushIsReportedReadAndItsDialogOpensTheAppOrCloses() throws Exception {
		// The push extra is JSON whose message is shown in the dialog and whose id is reported to
		// the server.
		Intent push = new Intent(RuntimeEnvironment.getApplication(), AppsBuilderMain.class)
				.putExtra("com.solmevo.PUSH_INTENT", "{\"message\":\"Spring sale today\",\"id\":\"77\"}");
		run.launch(push);
		assertTrue(see("Spring sale today", "Cancel", "Open"));
		// The read report is stored as one pushstate record, with push set to the id and state set
		// to "read".
		assertTrue(run.until(() -> run.records("pushstate").size() == 1, 10));
		assertEquals("77", run.records("pushstate").get(0).getString("push"));
		assertEquals("read", run.records("pushstate").get(0).getString("state"));
		run.tap("Open");
		assertTrue(run.home() instanceof AppsBuilderFragmentActivityCategory);
		assertTrue(see("Welcome"));
		Activity main = run.launch(push);
		assertTrue(see("Spring sale today"));
		run.tap("Cancel");
		// Cancel must finish the activity that the push started.
		assertTrue(main.isFinishing());
	}
}
