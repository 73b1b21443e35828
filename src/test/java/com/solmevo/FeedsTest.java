/*
 * Opens feed, gallery and video pages from the home of a sample app and checks what each layout
 * and option shows. Pages are built from one JSON template, and feed files are rewritten in the
 * app data before a page is opened. Item pages are found by walking the fragment tree for the web
 * view fragment now shown, and pagers by walking the view tree. The app and the helpers that open
 * and leave pages come from SectionsTest. Each test creates the runner, and stop tears it down.
 */
package com.solmevo;

import static com.solmevo.SectionsTest.app;
import static com.solmevo.SectionsTest.back;
import static com.solmevo.SectionsTest.open;
import static com.solmevo.SectionsTest.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.VideoView;

import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.NetworkImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Feeds, galleries and videos, each opened from the home. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
	/**
	 * Takes five arguments; the first fills both name and page_id. For example page("News",
	 * "list", "rss", "news.xml", "") gives name and page_id News, layout list, urltype rss and url
	 * /files/feeds/news.xml. The fifth is pasted inside option, so it is empty or starts with a
	 * comma, as in ",'show':'link'".
	 */
	private static final String RSS = "{'name':'%1$s','page_id':'%1$s','layout':'%2$s','layoutoption':{},'option':{'type':'xml','urltype':'%3$s','url':'/files/feeds/%4$s'%5$s}}";
	private AppRunner run;

	@After
	public void stop() {
		run.stop();
	}

	private static String page(String name, String layout, String urltype, String file, String more) {
		return String.format(RSS, name, layout, urltype, file, more);
	}

	private void feed(String file, String items) throws Exception {
		// Wraps the given item XML in an RSS channel titled T and writes it over files/feeds under
		// the app data, the folder the template's urls point to; it runs after app, which sets run
		// up.
		Files.write(new File(run.data, "files/feeds/" + file).toPath(), ("<rss><channel><title>T</title>" + items + "</channel></rss>").getBytes("UTF-8"));
	}

	/** The page the slider shows now (the fragment its pager made visible). */
	private static View shown(Activity a) {
		return page(((FragmentActivity) a).getSupportFragmentManager().getFragments()).getView();
	}

	/**
	 * Searches depth first: a slider's child fragments are searched before the slider is checked,
	 * but a web view fragment whose menu is visible is returned ahead of anything found inside it.
	 * A null list counts as empty, and null comes back when no fragment qualifies.
	 */
	private static Fragment page(List<Fragment> fragments) {
		for (Fragment f : fragments != null ? fragments : new ArrayList<Fragment>()) {
			Fragment inside = f instanceof AppsBuilderFragmentWebViewSlider ? page(f.getChildFragmentManager().getFragments()) : null;
			if (f instanceof AppsBuilderFragmentWebView && f.isMenuVisible())
				return f;
			else if (inside != null)
				return inside;
		}
		return null;
	}

	private static ViewPager pager(View v) {
		// Returns the first ViewPager met in depth-first child order, or null when v is not a
		// group and holds none.
		if (v instanceof ViewPager)
			return (ViewPager) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (pager(((ViewGroup) v).getChildAt(i)) != null)
				return pager(((ViewGroup) v).getChildAt(i));
		return null;
	}

	@Test
	public void feedItemOpensInTheSliderAndShares() throws Exception {
		run = app("{}", page("News", "list", "rss", "news.xml", ""));
		open(run, "News");
		assertTrue(run.texts().containsAll(Arrays.asList("New shop in Milan", "Our new shop opens in the centre of Milan.", "Summer concert in Rome")));
		View row = ((ListView) run.current().findViewById(android.R.id.list)).getChildAt(1);
		assertEquals("http://localhost:18765/files/img/photo1.png", ((NetworkImageView) row.findViewById(R.id.image)).getImageURL());
		Activity item = open(run, "New shop in Milan");
		// The opened item is rendered from HTML data, not loaded by URL: style, then title as h3,
		// description as p, then the image.
		String html = shadowOf((WebView) shown(item).findViewById(R.id.content)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.endsWith("img{max-width:100%}</style><h3>New shop in Milan</h3><p>Our new shop opens in the centre of Milan.</p>"
			+ "<img src=\"http://localhost:18765/files/img/photo1.png\"/>"));
		// Moving the pager to page 1 must show the second feed item in the same activity.
		pager(item.getWindow().getDecorView()).setCurrentItem(1);
		run.step();
		assertTrue(shadowOf((WebView) shown(item).findViewById(R.id.content)).getLastLoadDataWithBaseURL().data.endsWith("A free <b>concert</b> in Rome on Saturday."));
		// Share acts on the page now shown, item 1, not the item first opened, so the subject is
		// "Look at: " plus that item's title.
		shadowOf(item).clickMenuItem(R.id.share);
		run.step();
		// The first intent sent outside the app is a chooser, with the real send intent inside
		// EXTRA_INTENT.
		Intent send = run.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Look at: Summer concert in Rome", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://localhost:18765/files/pages/about.html", send.getStringExtra(Intent.EXTRA_TEXT));
		java.lang.reflect.Field feeds = AppsBuilderApplication.class.getDeclaredField("feeds"); // the process is gone: Android starts the item again from its intent
		feeds.setAccessible(true);
		feeds.set(item.getApplication(), null);
		Activity again = run.launch(item.getIntent());
		run.step();
		// With the application's feeds gone, the relaunched item shows a pager with zero pages.
		assertEquals(0, pager(again.getWindow().getDecorView()).getAdapter().getCount());
	}

	@Test
	public void tabFeedItemClosesWithItsPages() throws Exception {
		// The lowpanel layout puts this page in a tab, so its feed shows on the home itself
		// instead of in a page opened from it.
		run = app("{'layout':'lowpanel'}", "{'name':'News','img':'/app/icon/1000','layout':'list','option':{'type':'xml','urltype':'rss','url':'/files/feeds/news.xml'}}");
		run.until(() -> run.texts().contains("New shop in Milan"), 30); // the tab's feed loads after the home shows
		run.tap("New shop in Milan");
		// The condition is never true, so this only lets the app run for the limit of 3; the
		// result is ignored, as in the other until calls with false.
		run.until(() -> false, 3);
		Fragment item = page(((FragmentActivity) run.current()).getSupportFragmentManager().getFragments());
		assertTrue(item.isResumed());
		// Back must close the item inside the tab, show the tab's list again, and remove the
		// item's fragment.
		run.current().onBackPressed();
		run.step();
		assertTrue(run.texts().contains("Summer concert in Rome"));
		assertFalse(item.isAdded());
	}

	@Test
	public void searchFiltersAndPullRefreshes() throws Exception {
		run = app("{}", page("Fruit", "list", "rss", "fruit.xml", ""));
		feed("fruit.xml", "<item><title>Apple</title></item><item><title>Pear</title></item><item><title>Plum</title></item>"
			+ "<item><title>Fig</title></item><item><title>Kiwi</title></item>");
		Activity list = open(run, "Fruit");
		SearchView search = (SearchView) shadowOf(list).getOptionsMenu().findItem(R.id.search).getActionView();
		search.setIconified(false);
		// The match ignores case: "PL" keeps Apple and Plum and drops Pear, Fig and Kiwi; the last
		// text, Fruit, is the page title.
		search.setQuery("PL", true);
		run.step();
		assertEquals(Arrays.asList("Apple", "Plum", "Fruit"), run.texts());
		search.setQuery("", false);
		run.step();
		// An empty query restores all five items in feed order.
		assertEquals(Arrays.asList("Apple", "Pear", "Plum", "Fig", "Kiwi", "Fruit"), run.texts());
		feed("fruit.xml", "<item><title>Lime</title></item>");
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		// A touch down at y 10, a move to y 400 and a release form a 390 pixel pull down the list,
		// which must reload the rewritten file so only Lime remains.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50, action == MotionEvent.ACTION_DOWN ? 10 : 400, 0));
		assertTrue(run.until(() -> run.texts().equals(Arrays.asList("Lime", "Fruit")), 5));
	}

	@Test
	public void itemsOpenByTheirShow() throws Exception {
		// Four pages test four item behaviours: show link opens the item's link outside, addform
		// adds the add menu item, an empty feed shows no rows, and a page with no layout still
		// lists its items.
		run = app("{}", page("Links", "list", "rss", "fruit.xml", ",'show':'link'"), page("News", "list", "rss", "news.xml", ",'addform':'2'"),
			page("Empty", "list", "rss", "none.xml", ""), "{'name':'Plain','option':{'type':'xml','urltype':'rss','url':'/files/feeds/fruit.xml'}}");
		feed("fruit.xml", "<item><title>Apple</title><link>http://x.it/apple</link></item>");
		feed("none.xml", "");
		open(run, "Links");
		open(run, "Apple");
		// The item's link is sent outside as a view intent; url returns the action and the data
		// joined by a space.
		assertEquals(Intent.ACTION_VIEW + " http://x.it/apple", url(run));
		back(run);
		open(run, "News");
		Activity item = open(run, "Read our story");
		// An item of this feed is loaded by its link URL instead of rendered from HTML data.
		assertEquals("http://localhost:18765/files/pages/about.html", shadowOf((WebView) shown(item).findViewById(R.id.content)).getLastLoadedUrl());
		back(run);
		shadowOf(run.current()).clickMenuItem(R.id.add);
		run.until(() -> false, 2);
		assertTrue(run.texts().containsAll(Arrays.asList("Title", "Text", "Photo", "Add news")));
		back(run);
		open(run, "Empty");
		// With no items only the page title is on screen.
		assertEquals(Arrays.asList("Empty"), run.texts());
		back(run);
		open(run, "Plain");
		assertEquals(Arrays.asList("Apple", "Plain"), run.texts());
	}

	@Test
	public void feedLayoutsGridAndSlider() throws Exception {
		run = app("{}", page("Grid", "grid2", "rss", "news.xml", ""), page("Slider", "slider", "rss", "news.xml", ""));
		Activity grid = open(run, "Grid");
		AdapterView<?> cells = (AdapterView<?>) grid.findViewById(R.id.gridview);
		// The grid2 page's adapter holds four entries for news.xml.
		assertEquals(4, cells.getAdapter().getCount());
		assertTrue(run.texts().containsAll(Arrays.asList("New shop in Milan", "Summer concert in Rome")));
		back(run);
		Activity slider = open(run, "Slider");
		// A slider layout opens straight into the item pager, with the first item rendered.
		assertTrue(shadowOf((WebView) shown(slider).findViewById(R.id.content)).getLastLoadDataWithBaseURL().data.contains("<h3>New shop in Milan</h3>"));
	}

	@Test
	public void feedOfSectionsOpensEachAsAPage() throws Exception {
		run = app("{}", page("Topics", "list", "feeds", "topics.atom", ""));
		open(run, "Topics");
		// With urltype feeds each Atom entry lists as its title followed by its subtitle, and each
		// entry opens as a page of its own.
		assertEquals(Arrays.asList("Opening hours", "When we are open", "Our website", "The page about us", "Topics"), run.texts());
		Activity text = open(run, "Opening hours");
		assertTrue(SectionsTest.web(text).getLastLoadDataWithBaseURL().data.contains("<p>Monday to Friday, 9:00 to 18:00.</p>"));
	}

	@Test
	public void galleryOpensFullScreenToShareAndSave() throws Exception {
		// Both pages read the same gallery; the second adds allow_sharing false to check that the
		// share item is hidden.
		run = app("{}", page("Photos", "grid3", "image", "gallery.xml", ""), page("Private", "grid3", "image", "gallery.xml", ",'allow_sharing':false"));
		Activity grid = open(run, "Photos");
		AdapterView<?> cells = (AdapterView<?>) grid.findViewById(R.id.gridview);
		assertEquals(2, cells.getAdapter().getCount());
		// Tapping the second cell opens the full-screen pager at index 1, with PhotoView pages,
		// and passes fullscreen true in the intent.
		cells.performItemClick(cells.getChildAt(1), 1, 1);
		run.until(() -> false, 3);
		Activity photo = run.current();
		ViewPager pager = (ViewPager) photo.findViewById(R.id.view_pager_gallery);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(pager.getChildAt(0) instanceof uk.co.senab.photoview.PhotoView);
		assertTrue(photo.getIntent().getBooleanExtra("fullscreen", false));
		shadowOf(photo).clickMenuItem(R.id.image_info);
		run.step();
		assertTrue(run.texts().contains("TITLE: Red\n\nDESCRIPTION:A red photo"));
		shadowOf(photo).clickMenuItem(R.id.share);
		run.step();
		Intent send = run.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", send.getType());
		// Sharing reuses the image already in Volley's disk cache: the cached file for photo2 must
		// exist, and the stream is a media store row, id 0, whose _data is that file's path.
		File cached = ((DiskBasedCache) AppsBuilderApplication.getRequestImgQueue(photo).getCache()).getFilenamePath("http://localhost:18765/files/img/photo2.png");
		assertTrue(cached.isFile());
		assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 0), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(cached.getPath(), AppRunner.Media.rows.get(0).getAsString("_data"));
		// Save acts on the current page, so after moving to page 0 the second media row is titled
		// Green.
		pager.setCurrentItem(0);
		shadowOf(photo).clickMenuItem(R.id.save);
		run.step();
		assertTrue(run.texts().contains("Image Green has been saved in Gallery"));
		assertEquals("Green", AppRunner.Media.rows.get(1).getAsString("title"));
		shadowOf(photo).clickMenuItem(R.id.play_gallery);
		// Play starts a slideshow that advances from page 1 within the limit of 4 while share
		// stays visible.
		assertTrue(run.until(() -> pager.getCurrentItem() == 1, 4));
		assertTrue(shadowOf(photo).getOptionsMenu().findItem(R.id.share).isVisible());
		pager.setCurrentItem(0);
		// After two more clicks on play and a photo tap the slideshow must be stopped: the pager
		// stays on page 0 for the whole limit.
		shadowOf(photo).clickMenuItem(R.id.play_gallery);
		shadowOf(photo).clickMenuItem(R.id.play_gallery);
		run.step();
		((uk.co.senab.photoview.PhotoView) pager.getChildAt(0)).getOnPhotoTapListener().onPhotoTap(pager, 0.5f, 0.5f);
		pager.setCurrentItem(0);
		assertFalse(run.until(() -> pager.getCurrentItem() != 0, 4));
		back(run);
		back(run);
		// Back twice leaves the photo and the Photos grid, returning home to open Private.
		cells = (AdapterView<?>) open(run, "Private").findViewById(R.id.gridview);
		cells.performItemClick(cells.getChildAt(0), 0, 0);
		run.until(() -> false, 3);
		assertFalse(shadowOf(run.current()).getOptionsMenu().findItem(R.id.share).isVisible());
	}

	@Test
	public void videoItemPlaysInTheVideoView() throws Exception {
		run = app("{}", page("Videos", "list", "video", "video.xml", ""));
		feed("video.xml", "<item><title>Clip</title><description><![CDATA[<div><h3>Clip</h3><video><source src=\"/files/clip.mp4\"/></video></div>]]>"
			+ "</description></item><item><title>Talk</title><description>No video here</description></item><item><title>Webm</title><description>"
			+ "<![CDATA[<video><source src=\"/files/clip.webm\"/></video>]]></description></item><item><title>Podcast</title><description>Episode 1"
			+ "</description><enclosure url=\"/files/ep1.mp4\" type=\"video/mp4\"/></item>");
		open(run, "Videos");
		Activity video = open(run, "Clip");
		VideoView view = (VideoView) shown(video).findViewById(R.id.fullvideoview);
		String clip = "http://localhost:18765/files/clip.mp4";
		assertEquals(clip, shadowOf(view).getVideoPath());
		View loading = shown(video).findViewById(R.id.progress_layout);
		assertTrue(loading.isShown());
		// ShadowMediaPlayer needs media info for this path before prepare; 60000 is the duration
		// and 0 the preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(clip);
		player.prepare();
		// The test prepares its own player and hands it to the view's listener, which must hide
		// the loading layout and start playback.
		shadowOf(view).getOnPreparedListener().onPrepared(player);
		assertFalse(loading.isShown());
		assertTrue(player.isPlaying());
		pager(video.getWindow().getDecorView()).setCurrentItem(1);
		run.step();
		// An item whose description holds no video source shows "video not found.".
		assertTrue(run.texts().contains("video not found."));
		String[] next = { "clip.webm", "ep1.mp4" }; // a source of another kind, a podcast's enclosure
		for (int i = 0; i < next.length; i++) {
			pager(video.getWindow().getDecorView()).setCurrentItem(2 + i);
			run.step();
			assertEquals("http://localhost:18765/files/" + next[i], shadowOf((VideoView) shown(video).findViewById(R.id.fullvideoview)).getVideoPath());
		}
	}
}
