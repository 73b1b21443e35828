/*
 * Drives the sample app under Robolectric to check the kinds of section a home can open: text and
 * site web pages, sections that hand their url to another app, the contact page, image and web
 * banners, and html or admob-type ads. Each test calls app() to rewrite the sample's infos.json
 * with its own sections and extra keys, then launches the home. It taps a section by its text and
 * checks either the views of the activity that opens or the intents the runner collected in
 * run.outside. The runner is kept in a field so that stop() can end it after every test.
 */
package com.solmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Web pages, actions, the contact page, banners and ads, each opened from the home. */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest {
	/**
	 * Every test assigns this through app(), and stop() ends it after the test.
	 */
	private AppRunner run;

	@After
	public void stop() {
		run.stop();
	}

	/** Launches the sample app with these sections on its home ('-quoted JSON) and, if given, these app keys. */
	static AppRunner app(String keys, String... pages) throws Exception {
		AppRunner run = new AppRunner(AppRunner.SAMPLE);
		JSONObject infos = run.json("apps/1000/infos.json");
		// Every single quote becomes a double quote before parsing, so no key or value given here
		// can hold a literal single quote; "{}" adds nothing.
		JSONObject add = new JSONObject(keys.replace('\'', '"'));
		// Each given key overwrites the sample's key of the same name and every other key of
		// infos.json stays; for example {'adv':'true'} sets adv to the string "true".
		for (java.util.Iterator<String> k = add.keys(); k.hasNext();) {
			String key = k.next();
			infos.put(key, add.get(key));
		}
		// The given sections replace the whole categories array, in the order given, so the home
		// lists only these.
		JSONArray cats = new JSONArray();
		for (String p : pages)
			cats.put(new JSONObject(p.replace('\'', '"')));
		// The file is written before launchHome(), so the home that starts reads the edited
		// sections.
		run.write("apps/1000/infos.json", infos.put("categories", cats));
		run.launchHome();
		return run;
	}

	/** Taps a section or row and lets the app open it. */
	static Activity open(AppRunner run, String text) throws Exception {
		run.tap(text);
		// The condition never holds, so this only lets the app run until the limit of 3 runs out
		// before the current activity is read.
		run.until(() -> false, 3);
		return run.current();
	}

	static void back(AppRunner run) throws Exception {
		// Finishes the activity on top, then calls step() once so the app processes the finish
		// before the next tap or check.
		run.current().finish();
		run.step();
	}

	static ShadowWebView web(Activity a) {
		// Page layouts hold their WebView under R.id.content; the shadow is used to read what was
		// loaded and to reach the page's clients.
		return shadowOf((WebView) a.findViewById(R.id.content));
	}

	static String url(AppRunner run) {
		// Reads the last intent collected in run.outside as "action data", for example
		// "android.intent.action.VIEW tel:123".
		Intent i = run.outside.get(run.outside.size() - 1);
		return i.getAction() + " " + i.getDataString();
	}

	@Test
	public void textPageShowsItsHtmlUntilLoaded() throws Exception {
		run = app("{}", "{'name':'Welcome','option':{'type':'text','txt':'PGgxPkhpPC9oMT4=','css':'h1{color:red}'}}");
		Activity page = open(run, "Welcome");
		ShadowWebView web = web(page);
		// The css option is placed in a style element ahead of the page body, and the local server
		// is the base url.
		assertEquals("<style type='text/css'>h1{color:red}</style><h1>Hi</h1>", web.getLastLoadDataWithBaseURL().data);
		assertEquals("http://localhost:18765", web.getLastLoadDataWithBaseURL().baseUrl);
		View loading = page.findViewById(R.id.progress_layout);
		// The loading layout is still showing right after opening; progress reported by the chrome
		// client must reach the progress bar in the meantime.
		assertTrue(loading.isShown());
		web.getWebChromeClient().onProgressChanged((WebView) page.findViewById(R.id.content), 60);
		assertEquals(60, ((android.widget.ProgressBar) page.findViewById(R.id.progressBar)).getProgress());
		web.getWebViewClient().onPageFinished((WebView) page.findViewById(R.id.content), "about:blank");
		// After onPageFinished the layout may not hide at once, so the test waits up to 3 for it.
		assertTrue(run.until(() -> !loading.isShown(), 3));
	}

	@Test
	public void sitePageKeepsItsContent() throws Exception {
		// About has an absolute url and cache true; Live has a relative url and no cache option.
		run = app("{}", "{'name':'About','option':{'type':'site','url':'http://localhost:18765/files/pages/about.html','cache':true}}",
			"{'name':'Live','option':{'type':'site','url':'/files/pages/about.html'}}");
		// The cached page is loaded as data with the server as base url, not by its url.
		assertTrue(web(open(run, "About")).getLastLoadDataWithBaseURL().data.contains("<h1>About us</h1>"));
		assertEquals("http://localhost:18765", web(run.current()).getLastLoadDataWithBaseURL().baseUrl);
		back(run);
		// Without cache the page loads its url directly, with the leading slash resolved against
		// the local server.
		assertEquals("http://localhost:18765/files/pages/about.html", web(open(run, "Live")).getLastLoadedUrl());
		back(run);
		// With the served file gone the server answers 404 for it, so About can only show its
		// content the second time from what the app kept.
		assertTrue(new File(run.data, "files/pages/about.html").delete());
		assertTrue(web(open(run, "About")).getLastLoadDataWithBaseURL().data.contains("<h1>About us</h1>"));
	}

	@Test
	public void actionsOpenOutside() throws Exception {
		run = app("{}", "{'name':'Site','option':{'type':'site','open':'outside','url':'http://example.com/x'}}",
			"{'name':'Call','option':{'type':'site','open':'outside','itype':'tel','url':'tel:123'}}",
			"{'name':'Mail','option':{'type':'site','open':'outside','itype':'mailto','url':'mailto:a@b.it'}}",
			"{'name':'Text','option':{'type':'site','open':'outside','itype':'sms','url':'sms:123','msg':'Hello'}}");
		// Parallel arrays: names[i] is a section and urls[i] is the data its intent must carry.
		String[] names = { "Site", "Call", "Mail", "Text" }, urls = { "http://example.com/x", "tel:123", "mailto:a@b.it", "sms:123" };
		for (int i = 0; i < names.length; i++) {
			open(run, names[i]);
			back(run);
			// The check reads the last collected intent, so it must be the one made by the section
			// just opened.
			assertEquals(Intent.ACTION_VIEW + " " + urls[i], url(run));
		}
		// Index 3 is the fourth intent, the Text section's, because each earlier section adds one;
		// the msg option arrives as the sms_body extra.
		assertEquals("Hello", run.outside.get(3).getStringExtra("sms_body"));
	}

	@Test
	public void contactPageOpensEachDetail() throws Exception {
		run = app("{}", "{'name':'Contact','option':{'type':'special','subtype':'contact','email':'a@b.it','phone':'123','address':'Via Roma 1','url':'http://x.it'}}");
		open(run, "Contact");
		// Email, phone and address must show as texts; the url detail is tapped further down.
		assertTrue(run.texts().containsAll(java.util.Arrays.asList("a@b.it", "123", "Via Roma 1")));
		run.tap("a@b.it");
		run.step();
		assertEquals(Intent.ACTION_VIEW + " mailto:a@b.it", url(run));
		run.tap("123");
		run.step();
		assertEquals(Intent.ACTION_VIEW + " tel:123", url(run));
		run.tap("Via Roma 1");
		run.step();
		// The address goes out as a geo url at 0,0 with the address as a percent-encoded q query,
		// spaces as %20.
		assertEquals(Intent.ACTION_VIEW + " geo:0,0?q=Via%20Roma%201", url(run));
		run.tap("http://x.it");
		run.step();
		assertEquals(Intent.ACTION_VIEW + " http://x.it", url(run));
	}

	@Test
	public void imageBannersRotateWithTheirDots() throws Exception {
		// %s takes the photo number, so the two image banners use photo1.png and photo2.png.
		String img = "{'type':'image','url':'http://localhost:18765/files/img/photo%s.png'}";
		run = app("{}", "{'name':'Welcome','layoutoption':{'banners':{'portrait':[" + String.format(img, 1) + "," + String.format(img, 2)
			+ ",{'type':'text','txt':'PGI+SGk8L2I+'}]}},'option':{'type':'text','txt':'SGk='}}");
		Activity page = open(run, "Welcome");
		ViewGroup dots = (ViewGroup) page.findViewById(R.id.banner_indicator);
		ViewGroup items = (ViewGroup) ((ViewGroup) page.findViewById(R.id.banner_scroll)).getChildAt(0);
		assertTrue(page.findViewById(R.id.banner_scroll).isShown());
		// There is one item and one dot for each banner, text banners included, so both counts are
		// 3.
		assertEquals(3, items.getChildCount());
		assertEquals(3, dots.getChildCount());
		// The second image's background may arrive only later, so the test waits up to 5 for it.
		assertTrue(run.until(() -> items.getChildAt(1).findViewById(R.id.bannerImage).getBackground() != null, 5));
		assertEquals("<b>Hi</b>", shadowOf((WebView) items.getChildAt(2).findViewById(R.id.bannerWebView)).getLastLoadDataWithBaseURL().data);
		// The scale 0.8 starts on the first dot and must reach the second dot within 6; that
		// change is what shows the banners rotate by themselves.
		assertEquals(0.8f, dots.getChildAt(0).getScaleX(), 0);
		assertTrue(run.until(() -> dots.getChildAt(1).getScaleX() == 0.8f, 6));
	}

	@Test
	public void webAndTextBannersStayStill() throws Exception {
		run = app("{}", "{'name':'Welcome','layoutoption':{'banners':{'portrait':[{'type':'web','url':'/files/pages/about.html'}]}},"
			+ "'option':{'type':'text','txt':'SGk='}}");
		Activity page = open(run, "Welcome");
		// A single web banner goes into banner_static, not the scrolling strip, and its relative
		// url is loaded against the local server.
		assertFalse(page.findViewById(R.id.banner_scroll).isShown());
		assertTrue(page.findViewById(R.id.banner_static).isShown());
		assertEquals("http://localhost:18765/files/pages/about.html", shadowOf((WebView) page.findViewById(R.id.banner_static).findViewById(R.id.bannerWebView)).getLastLoadedUrl());
	}

	@Test
	public void htmlAdTakesTheBottom() throws Exception {
		// adv is the string "true"; the html ad uses its id as the url to load, and position
		// bottom puts it in the bottom container.
		run = app("{'adv':'true','advoption':{'position':'bottom','native':{'android':{'type':'html','id':'http://ads.it/1'}}}}",
			"{'name':'Welcome','option':{'type':'text','txt':'SGk='}}");
		Activity page = open(run, "Welcome");
		WebView ad = (WebView) ((ViewGroup) page.findViewById(R.id.adv_bottom_container)).getChildAt(0);
		assertEquals("http://ads.it/1", shadowOf(ad).getLastLoadedUrl());
		// With the ad at the bottom, the header container stays empty.
		assertEquals(0, ((ViewGroup) page.findViewById(R.id.adv_header_container)).getChildCount());
		// The ad's WebViewClient takes over each link and returns true, and the link then leaves
		// the app as a VIEW intent.
		assertTrue(shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "http://shop.it/"));
		run.step();
		assertEquals(Intent.ACTION_VIEW + " http://shop.it/", url(run));
		// With checkActivities(true), startActivity throws when no activity resolves the intent,
		// so the market link must still return true without an error reaching the test.
		shadowOf(page.getApplication()).checkActivities(true); // no app on the device takes market: links
		assertTrue(shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "market://details?id=it.shop"));
	}

	@Test
	public void admobAdTakesTheTop() throws Exception {
		// No position is given, and the test expects the ad in the header container, with the
		// bottom container left empty.
		run = app("{'adv':'true','advoption':{'native':{'android':{'type':'admob','id':'ca-app-pub-1'}}}}",
			"{'name':'Welcome','option':{'type':'text','txt':'SGk='}}");
		ViewGroup homeAd = (ViewGroup) run.current().findViewById(R.id.adv_header_container);
		// The home's header ad view appears only after a while, so the test waits up to 10 for it.
		assertTrue(run.until(() -> homeAd.getChildAt(0) instanceof com.google.android.gms.ads.AdView, 10));
		Activity page = open(run, "Welcome");
		assertTrue(((ViewGroup) page.findViewById(R.id.adv_header_container)).getChildAt(0) instanceof com.google.android.gms.ads.AdView);
		assertEquals(0, ((ViewGroup) page.findViewById(R.id.adv_bottom_container)).getChildCount());
	}
}
