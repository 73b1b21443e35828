package com.solmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.Arrays;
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
	private AppRunner run;

	@Before
	public void start() throws Exception {
		run = new AppRunner(AppRunner.SAMPLE);
	}

	@After
	public void stop() {
		run.stop();
	}

	static JSONObject page(String name) throws Exception {
		return new JSONObject().put("name", name).put("img", "/app/icon/1000").put("option", new JSONObject().put("type", "text").put("txt", ""));
	}

	/** The sample app with this layout and these sections: pages named by strings, else the sections given. */
	private Activity home(String layout, Object... sections) throws Exception {
		JSONObject infos = run.json("apps/1000/infos.json").put("layout", layout).put("categories", new JSONArray());
		for (Object s : sections)
			infos.getJSONArray("categories").put(s instanceof String ? page((String) s) : s);
		run.write("apps/1000/infos.json", infos);
		return run.launchHome();
	}

	private void see(String... texts) throws Exception {
		assertTrue("on screen: " + run.texts(), run.until(() -> run.texts().containsAll(Arrays.asList(texts)), 20));
	}

	private void back() throws Exception {
		run.current().onBackPressed();
		run.step();
	}

	/** Draws the screen and gives this pixel (negative: from the end). */
	private static int pixel(Activity a, int x, int y) {
		View root = a.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		return shot.getPixel(x < 0 ? root.getWidth() + x : x, y < 0 ? root.getHeight() + y : y);
	}

	/** Lets the app run, drawing frames (which run the views' scroll animations), until the condition holds. */
	private boolean drawn(Activity a, Callable<Boolean> condition) throws Exception {
		return run.until(() -> pixel(a, 0, 0) != 1 && condition.call(), 20);
	}

	@Test
	public void gridHomeShowsSectionsInStyleColours() throws Exception {
		Activity home = home("grid3", "P1", "P2", "P3");
		assertTrue(home instanceof AppsBuilderFragmentActivityCategory);
		see("P1", "P2", "P3");
		assertEquals(3, ((GridView) home.findViewById(R.id.gridview)).getCount());
		assertEquals(Color.parseColor("#1E88E5"), pixel(home, 160, 3));
		assertEquals(Color.parseColor("#F5F5F5"), pixel(home, 160, -3));
	}

	@Test
	public void lowpanelHasTabPerSectionAndMore() throws Exception {
		JSONObject infos = run.json("apps/1000/infos.json");
		infos.getJSONObject("layoutoption").put("lowpanel", new JSONObject("{text_color:'#FFFFFF',selected_text_color:'#FFEB3B',bg_bgcolor:'#1565C0'}"));
		run.write("apps/1000/infos.json", infos);
		Activity home = home("lowpanel", "P1", "P2", "P3", "P4", "P5", "P6");
		assertTrue(home instanceof AppsBuilderFragmentActivityTab);
		see("P1", "P2", "P3", "P4", "more");
		TabWidget tabs = (TabWidget) home.findViewById(android.R.id.tabs);
		assertEquals(5, tabs.getTabCount());
		assertTrue(run.until(() -> ((ImageView) tabs.getChildTabViewAt(3).findViewById(android.R.id.icon)).getDrawable() != null, 20));
		assertEquals(Color.parseColor("#FFEB3B"), tabTextColour(tabs, 0));
		run.tap("more");
		see("P5", "P6");
		assertEquals(Color.WHITE, tabTextColour(tabs, 0));
		assertEquals(Color.parseColor("#FFEB3B"), tabTextColour(tabs, 4));
		run.tap("P6");
		see("P6");
		assertEquals(home, run.current());
		assertFalse(run.texts().contains("P5"));
		back();
		see("P5", "P6");
		Activity second = run.launchHome(); // the app opened again in the same process
		assertTrue(second != home && second instanceof AppsBuilderFragmentActivityTab);
		see("P1", "more");
	}

	private static int tabTextColour(TabWidget tabs, int i) {
		return ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getCurrentTextColor();
	}

	@Test
	public void fixedmenuDrawerShowsChosenSection() throws Exception {
		Activity home = home("fixedmenu", "P1", "P2", "P3");
		assertTrue(home instanceof AppsBuilderFragmentActivityFixed);
		see("P1");
		DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
		shadowOf(home).clickMenuItem(android.R.id.home);
		assertTrue(drawn(home, () -> drawer.isDrawerOpen(Gravity.START)));
		assertEquals(Arrays.asList("P1", "P2", "P3", "P1"), run.texts());
		run.tap("P3");
		assertTrue(run.texts().toString(), drawn(home, () -> run.texts().equals(Arrays.asList("P3"))));
	}

	@Test
	public void tabslideAndSliderHomes() throws Exception {
		Activity home = home("tabslide", "P1", "P2", "P3", page("P4").put("pageoption", new JSONObject().put("disabled", true)));
		see("P1", "P2");
		ViewPager pager = find(home.getWindow().getDecorView(), ViewPager.class);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		see("P2", "P3");
		assertFalse(run.texts().contains("P1"));
		run.stop();
		run = new AppRunner(AppRunner.SAMPLE);
		home("slider", "P1", "P2");
		assertTrue(run.current().getClass() == AppsBuilderFragmentActivity.class);
		see("P1");
	}

	@Test
	public void categoryShowsChildrenAndSectionsOpenAndGoBack() throws Exception {
		Activity home = home("list", "P1", page("Group").put("child", new JSONArray().put(page("C1")).put(page("C2"))));
		see("P1", "Group");
		run.tap("Group");
		see("C1", "C2");
		Activity group = run.current();
		assertTrue(group != home && group.getClass() == AppsBuilderFragmentActivity.class);
		run.tap("C2");
		see("C2");
		assertTrue(run.current() != group && !run.texts().contains("C1"));
		back();
		see("C1", "C2");
		assertEquals(group, run.current());
		back();
		see("P1", "Group");
		assertEquals(home, run.current());
	}

	@Test
	public void infoMenuShowsAppInfo() throws Exception {
		Activity home = home("list", "P1");
		see("P1");
		assertFalse(shadowOf(home).getOptionsMenu().findItem(R.id.reload).isVisible());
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
