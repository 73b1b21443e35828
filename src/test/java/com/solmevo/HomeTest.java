/*
 * Tests of the home screen that rewrite the sample app's infos.json with a layout name and a list
 * of sections, launch the home through AppRunner, and check which activity class the layout opens,
 * which texts appear, drawn pixel colours and tab text colours. Each test gets its own runner from
 * start(), and stop() ends it. The helpers see, back and drawn wait through run.until with a limit
 * of 20, and pixel renders the whole window into a bitmap. Some tests also send touch events
 * through swipe and pull, or compare live threads through pools.
 */
package com.solmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The home by the app's layout, drilling into sections and back, the home menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
	/**
	 * The runner for the current test; tabslideAndSliderHomes replaces it partway through, so
	 * stop() always ends whichever runner is held last.
	 */
	private AppRunner run;

	@Before
	public void start() throws Exception {
		// Made before every test, so no test reuses another's runner.
		run = new AppRunner(AppRunner.SAMPLE);
	}

	@After
	public void stop() {
		run.stop();
	}

	/**
	 * A minimal text section that every page shares apart from its name: the same img and an empty
	 * text option. Callers add child or pageoption to the returned object, since put returns that
	 * same object.
	 */
	static JSONObject page(String name) throws Exception {
		return new JSONObject().put("name", name).put("img", "/app/icon/1000").put("option", new JSONObject().put("type", "text").put("txt", ""));
	}

	/** The sample app with this layout and these sections: pages named by strings, else the sections given. */
	private Activity home(String layout, Object... sections) throws Exception {
		// Reads the current file, so changes a test wrote first (such as lowpanel colours) are
		// kept; only the layout and the category list are replaced, and the list starts empty.
		JSONObject infos = run.json("apps/1000/infos.json").put("layout", layout).put("categories", new JSONArray());
		// A String becomes page(s); anything else, such as a JSONObject with children or options,
		// goes in as given.
		for (Object s : sections)
			infos.getJSONArray("categories").put(s instanceof String ? page((String) s) : s);
		// Written before launching, so the home reads the new layout and sections.
		run.write("apps/1000/infos.json", infos);
		return run.launchHome();
	}

	private void see(String... texts) throws Exception {
		// Passes once every text is on screen, in any order and alongside other texts; on failure
		// the message lists what was shown.
		assertTrue("on screen: " + run.texts(), run.until(() -> run.texts().containsAll(Arrays.asList(texts)), 20));
	}

	private void back() throws Exception {
		// Back goes to the current activity, and step lets the app run so the next check sees the
		// result.
		run.current().onBackPressed();
		run.step();
	}

	/** Draws the screen and gives this pixel (negative: from the end). */
	private static int pixel(Activity a, int x, int y) {
		// Renders the decor view at its current size; a negative coordinate counts back from the
		// far edge, so x = -3 on a 320-wide window reads column 317.
		View root = a.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		return shot.getPixel(x < 0 ? root.getWidth() + x : x, y < 0 ? root.getHeight() + y : y);
	}

	/** Lets the app run, drawing frames (which run the views' scroll animations), until the condition holds. */
	private boolean drawn(Activity a, Callable<Boolean> condition) throws Exception {
		// Each poll calls pixel and so draws a frame before the condition is checked; the draw is
		// what advances the animations.
		return run.until(() -> pixel(a, 0, 0) != 1 && condition.call(), 20);
	}

	@Test
	public void gridHomeShowsSectionsInStyleColours() throws Exception {
		// Three sections in grid3 must open the category activity.
		Activity home = home("grid3", "P1", "P2", "P3");
		assertTrue(home instanceof AppsBuilderFragmentActivityCategory);
		see("P1", "P2", "P3");
		// One grid cell for each section.
		assertEquals(3, ((GridView) home.findViewById(R.id.gridview)).getCount());
		// Near the top of the window the bar colour is expected, and three rows from the bottom
		// the background colour.
		assertEquals(Color.parseColor("#1E88E5"), pixel(home, 160, 3));
		assertEquals(Color.parseColor("#F5F5F5"), pixel(home, 160, -3));
	}

	@Test
	public void lowpanelHasTabPerSectionAndMore() throws Exception {
		JSONObject infos = run.json("apps/1000/infos.json");
		// The lowpanel colours go into layoutoption before home() re-reads and rewrites the file.
		infos.getJSONObject("layoutoption").put("lowpanel", new JSONObject("{text_color:'#FFFFFF',selected_text_color:'#FFEB3B',bg_bgcolor:'#1565C0'}"));
		run.write("apps/1000/infos.json", infos);
		// Six sections give five tabs: the first four sections and a "more" tab holding the rest.
		Activity home = home("lowpanel", "P1", "P2", "P3", "P4", "P5", "P6");
		assertTrue(home instanceof AppsBuilderFragmentActivityTab);
		see("P1", "P2", "P3", "P4", "more");
		TabWidget tabs = (TabWidget) home.findViewById(android.R.id.tabs);
		assertEquals(5, tabs.getTabCount());
		// The fourth tab's icon is loaded later, so the test waits for it before checking colours.
		assertTrue(run.until(() -> ((ImageView) tabs.getChildTabViewAt(3).findViewById(android.R.id.icon)).getDrawable() != null, 20));
		// The first tab starts selected, so it uses selected_text_color.
		assertEquals(Color.parseColor("#FFEB3B"), tabTextColour(tabs, 0));
		// Tapping "more" lists P5 and P6 and moves the selection: tab 4 takes the selected colour
		// and tab 0 returns to text_color, white.
		run.tap("more");
		see("P5", "P6");
		assertEquals(Color.WHITE, tabTextColour(tabs, 0));
		assertEquals(Color.parseColor("#FFEB3B"), tabTextColour(tabs, 4));
		// A section chosen from the "more" list opens in the same activity, in place of the list.
		run.tap("P6");
		see("P6");
		assertEquals(home, run.current());
		assertFalse(run.texts().contains("P5"));
		// Back from that section returns to the "more" list, not to an earlier tab.
		back();
		see("P5", "P6");
		Activity second = run.launchHome(); // the app opened again in the same process
		// The second launch must be a new activity of the tab class, and it shows the first tab
		// again.
		assertTrue(second != home && second instanceof AppsBuilderFragmentActivityTab);
		see("P1", "more");
	}

	private static int tabTextColour(TabWidget tabs, int i) {
		// The current colour of tab i's title text.
		return ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getCurrentTextColor();
	}

	@Test
	public void lowpanelTabsOfSectionsAfterOneWithoutPage() throws Exception {
		JSONObject infos = run.json("apps/1000/infos.json");
		infos.getJSONObject("layoutoption").put("lowpanel", new JSONObject("{bg_bgcolor:'#1565C0'}"));
		run.write("apps/1000/infos.json", infos);
		// The first section has a special option and no img; with two tabs in all, only P1 and P2
		// get tabs.
		TabWidget tabs = (TabWidget) home("lowpanel", new JSONObject("{name:'None',option:{type:'special'}}"), "P1", "P2").findViewById(android.R.id.tabs);
		assertEquals(2, tabs.getTabCount());
		// The tab background's current state is a ColorDrawable of bg_bgcolor.
		assertEquals(Color.parseColor("#1565C0"), ((ColorDrawable) tabs.getChildTabViewAt(1).getBackground().getCurrent()).getColor());
		// P1's tab, now first, still gets its icon once loading finishes.
		assertTrue(run.until(() -> ((ImageView) tabs.getChildTabViewAt(0).findViewById(android.R.id.icon)).getDrawable() != null, 20));
	}

	@Test
	public void fixedmenuDrawerShowsChosenSection() throws Exception {
		Activity home = home("fixedmenu", "P1", "P2", "P3");
		// fixedmenu must open the fixed-menu activity, which has a drawer.
		assertTrue(home instanceof AppsBuilderFragmentActivityFixed);
		see("P1");
		DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
		// Clicking the home (up) item opens the drawer.
		shadowOf(home).clickMenuItem(android.R.id.home);
		// Uses drawn because the drawer only opens as frames are drawn.
		assertTrue(drawn(home, () -> drawer.isDrawerOpen(Gravity.START)));
		// Exactly four texts: the three drawer entries plus the P1 page already shown.
		assertEquals(Arrays.asList("P1", "P2", "P3", "P1"), run.texts());
		run.tap("P3");
		// After the tap the drawer closes and only P3's text is left.
		assertTrue(run.texts().toString(), drawn(home, () -> run.texts().equals(Arrays.asList("P3"))));
	}

	@Test
	public void tabslideAndSliderHomes() throws Exception {
		// P4 is marked disabled in its pageoption; the adapter count of 3 shows that disabled
		// sections get no page.
		Activity home = home("tabslide", "P1", "P2", "P3", page("P4").put("pageoption", new JSONObject().put("disabled", true)));
		// The tab strip shows neighbouring titles, so P2 appears beside P1.
		see("P1", "P2");
		ViewPager pager = find(home.getWindow().getDecorView(), ViewPager.class);
		assertEquals(3, pager.getAdapter().getCount());
		// On item 2 the strip shows P2 and P3, and P1 has moved out of view.
		pager.setCurrentItem(2);
		see("P2", "P3");
		assertFalse(run.texts().contains("P1"));
		// A new runner lets the same test launch a second app with another layout.
		run.stop();
		run = new AppRunner(AppRunner.SAMPLE);
		home("slider", "P1", "P2");
		// slider uses the base fragment activity itself, not a subclass.
		assertTrue(run.current().getClass() == AppsBuilderFragmentActivity.class);
		see("P1");
	}

	@Test
	public void categoryShowsChildrenAndSectionsOpenAndGoBack() throws Exception {
		// A section with a child array becomes a category that opens its own list of C1 and C2.
		Activity home = home("list", "P1", page("Group").put("child", new JSONArray().put(page("C1")).put(page("C2"))));
		see("P1", "Group");
		// Snapshot taken before the category opens, so only threads started afterwards are checked
		// at the end.
		Set<Thread> before = pools();
		run.tap("Group");
		see("C1", "C2");
		Activity group = run.current();
		// The category opens in a new activity of exactly the base class.
		assertTrue(group != home && group.getClass() == AppsBuilderFragmentActivity.class);
		run.tap("C2");
		see("C2");
		// A child section opens in yet another activity that shows only C2.
		assertTrue(run.current() != group && !run.texts().contains("C1"));
		// Two backs go from the child to the category list and then to the home.
		back();
		see("C1", "C2");
		assertEquals(group, run.current());
		back();
		see("P1", "Group");
		assertEquals(home, run.current());
		// Passes once every pool thread that appeared after the snapshot has ended.
		assertTrue(run.until(() -> { Set<Thread> now = pools(); now.removeAll(before); return now.isEmpty(); }, 20));
	}

	/** Threads of one-task pools still alive: idle pool workers and pages' tasks still waiting. */
	private static Set<Thread> pools() {
		Set<Thread> found = new HashSet<Thread>();
		Thread.getAllStackTraces().forEach((t, stack) -> {
			// Arrays.toString joins the frames into one string; a match means the thread is
			// waiting in LinkedBlockingQueue.take or has a frame in an inner class of
			// AppsBuilderFragment (a name containing $).
			if (Arrays.toString(stack).matches(".*(LinkedBlockingQueue.take|AppsBuilderFragment\\$).*"))
				found.add(t);
		});
		return found;
	}

	@Test
	public void feedInHorizontalGridPagesBySwipesAndRefreshes() throws Exception {
		File xml = new File(run.data, "files/feeds/grid.xml");
		// Nine items, so the grid needs more than one page.
		Files.write(xml.toPath(), "<rss><channel><title>T</title><item><title>A1</title></item><item><title>A2</title></item><item><title>A3</title></item><item><title>A4</title></item><item><title>A5</title></item><item><title>A6</title></item><item><title>A7</title></item><item><title>A8</title></item><item><title>A9</title></item></channel></rss>".getBytes("UTF-8"));
		// A feed section laid out as grid2, scrolling sideways with two rows, read from the local
		// RSS file.
		home("list", new JSONObject("{name:'Grid',layout:'grid2',layoutoption:{scroll:'horizontal',nrows:2},option:{type:'xml',urltype:'rss',url:'/files/feeds/grid.xml'}}"));
		see("Grid");
		run.tap("Grid");
		// Both the first and last items have been laid out.
		see("A1", "A9");
		Activity feed = run.current();
		View grid = feed.findViewById(R.id.lowpanelH);
		ViewGroup dots = (ViewGroup) feed.findViewById(R.id.page_indicator);
		// Two swipes to the left of 200 pixels each move two pages, so the third dot (index 2)
		// gets the 0.8 scale that marks the current page.
		swipe(grid, 10, 10, -200);
		swipe(grid, 10, 10, -200);
		assertEquals(0.8f, dots.getChildAt(2).getScaleX(), 0);
		// The scroll itself animates, so frames must be drawn before scrollX moves.
		assertTrue(drawn(feed, () -> grid.getScrollX() > 0));
		// Removes items A6 to A9, leaving five.
		Files.write(xml.toPath(), new String(Files.readAllBytes(xml.toPath()), "UTF-8").replaceAll("<item><title>A[6-9]</title></item>", "").getBytes("UTF-8"));
		pull(feed);
		// After the pull refresh the grid holds five items, which fit on two pages, so two dots
		// remain.
		assertTrue(run.until(() -> run.texts().contains("A5") && !run.texts().contains("A9") && dots.getChildCount() == 2, 20));
		// A refresh puts the grid back at its first page.
		assertEquals(0, grid.getScrollX());
		swipe(grid, 10, 10, -200);
		assertEquals(0.8f, dots.getChildAt(1).getScaleX(), 0);
		assertTrue(drawn(feed, () -> grid.getScrollX() > 0));
		// A swipe to the right from the bottom-right corner goes back one page, to dot 0.
		swipe(grid, grid.getWidth() - 10, grid.getHeight() - 10, 200);
		assertEquals(0.8f, dots.getChildAt(0).getScaleX(), 0);
		// A final refresh and finish; the condition never holds, so until simply lets the app run
		// for its full limit of 2 before stop().
		pull(feed);
		feed.finish();
		run.until(() -> false, 2);
	}

	/** A finger on the screen down at (x, y) of this view, dx across and up. */
	private static void swipe(View v, float x, float y, float dx) {
		// The view's window position turns (x, y) into window coordinates for the root view.
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// DOWN lands at x and MOVE and UP at x + dx, so a negative dx drags left; y stays the same
		// throughout.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			v.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + x + (action == MotionEvent.ACTION_DOWN ? 0 : dx), at[1] + y, 0));
	}

	/** A pull down on the page's refreshable view. */
	private static void pull(Activity a) {
		// Sent straight to the lowpanel view in its own coordinates: DOWN at y 10, then MOVE and
		// UP at y 400, a 390-pixel drag downward.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			a.findViewById(R.id.lowpanel).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50, action == MotionEvent.ACTION_DOWN ? 10 : 400, 0));
	}

	@Test
	public void infoMenuShowsAppInfo() throws Exception {
		Activity home = home("list", "P1");
		see("P1");
		// The home's menu keeps the reload item hidden.
		assertFalse(shadowOf(home).getOptionsMenu().findItem(R.id.reload).isVisible());
		// The info item shows the app's description.
		shadowOf(home).clickMenuItem(R.id.info);
		see("Sample app served by the AppsBuilder stand-in server.");
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v))
			return (T) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), c);
			if (found != null)
				return found;
		}
		return null;
	}
}
