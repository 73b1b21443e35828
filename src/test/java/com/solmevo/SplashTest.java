/*
 * Checks what the app asks between launch and the home: a promo popup filled from server.json's
 * promo, and the mailing-list prompt turned on in infos.json. app() edits both files before
 * launching. shows() and home() poll with a limit of 30. The mailing tests check the server's
 * mailing records and launch again to see that the home then opens.
 */
package com.solmevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the start asks before the home screen: the promo popup and the mailing list. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	static final String INVALID = "Please insert a valid email.";
	AppRunner run;

	@After
	public void stop() {
		run.stop();
	}

	/**
	 * mailing sets mailing_list.enable in infos.json; promo goes into server.json, and an empty
	 * promo is expected to give no popup.
	 */
	void app(boolean mailing, String promo) throws Exception {
		run = new AppRunner(AppRunner.SAMPLE);
		JSONObject infos = run.json("apps/1000/infos.json");
		infos.getJSONObject("mailing_list").put("enable", mailing);
		run.write("apps/1000/infos.json", infos);
		run.write("apps/1000/server.json", run.json("apps/1000/server.json").put("promo", promo));
		run.launchApp();
	}

	boolean shows(String text) throws Exception {
		return run.until(() -> run.texts().contains(text), 30);
	}

	boolean home() throws Exception {
		// The home counts as reached once the current activity is no longer an AppsBuilderMain.
		return run.until(() -> !(run.current() instanceof AppsBuilderMain), 30);
	}

	@Test
	public void promoPopup() throws Exception {
		app(false, "<p>Spring offer</p>");
		assertTrue(shows("OK"));
		WebView web = (WebView) run.current().findViewById(R.id.promopopupContainer).findViewById(R.id.content);
		assertEquals("<p>Spring offer</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
		run.tap("OK");
		assertTrue(home());
	}

	@Test
	public void noPromoNoPopup() throws Exception {
		app(false, "");
		assertTrue(home()); // a popup would wait for its OK
	}

	@Test
	public void mailingList() throws Exception {
		app(true, "");
		assertTrue(shows("Join our mailing list"));
		((EditText) run.current().findViewById(R.id.email)).setText("me@example.com");
		run.tap("OK");
		assertTrue(shows("Thank you!"));
		run.tap("OK");
		assertTrue(home());
		// The server appends each registered email to its mailing records, and the first record
		// must hold the address typed.
		assertEquals("me@example.com", run.records("mailing").get(0).getString("email"));
		// A second launch must still reach the home within the limit after the sign-up.
		run.launchApp();
		assertTrue(home());
	}

	@Test
	public void mailingListInvalidAndNo() throws Exception {
		app(true, "");
		assertTrue(shows("Join our mailing list"));
		// An empty address and one without a dot in its domain must both show the error, and RETRY
		// must close it.
		for (String email : new String[] { "", "me@example" }) {
			((EditText) run.current().findViewById(R.id.email)).setText(email);
			run.tap("OK");
			assertTrue(shows(INVALID));
			run.tap("RETRY");
			assertFalse(run.texts().contains(INVALID));
		}
		run.tap("Cancel");
		assertTrue(home());
		run.launchApp();
		assertTrue(home());
		// Cancel must leave no mailing record, even after a second launch.
		assertTrue(run.records("mailing").isEmpty());
	}
}
