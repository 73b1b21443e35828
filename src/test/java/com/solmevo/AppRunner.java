package com.solmevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import appsbuilder.server.AppsBuilderServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowViewGroup;

/** Runs the app as Android would: the stand-in server on a data folder, activities started as they are asked for. */
public class AppRunner {
	/** Robolectric's own TabHost keeps no tab views: these let the platform's TabHost run (robolectric.properties). */
	@Implements(TabHost.class)
	public static class PlatformTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class PlatformTabSpec {
	}

	public static final File SAMPLE = new File("stubs/appsbuilder/server/data");
	public final File data;
	public final AppsBuilderServer server;
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<String, ServiceController<Service>> services = new HashMap<String, ServiceController<Service>>();
	/** Intents the app started for other apps (no component), oldest first. */
	public final List<Intent> outside = new ArrayList<Intent>();

	/**
	 * Copies sourceData into a new temp folder so the server's writes never reach the sample. The
	 * server then serves that copy on port 18765, the address the tests expect.
	 */
	public AppRunner(File sourceData) throws Exception {
		data = Files.createTempDirectory("abdata").toFile();
		Path from = sourceData.toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = data.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		server = AppsBuilderServer.start(data, 18765);
		System.setProperty("robolectric.bindRealServices", "true"); // binds reach the app's own services, as on Android
		for (String image : new String[] { "requestImgQueue", "mImageLoader" }) { // a new process: no image queue yet
			java.lang.reflect.Field f = AppsBuilderApplication.class.getDeclaredField(image);
			f.setAccessible(true);
			f.set(null, null);
		}
		// The media rows are static as well, so they are cleared before the provider is registered
		// under the media store's authority.
		Media.rows.clear();
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	/** The device's media store as of 2014: it takes files by their path, and answers a camera intent's scan. */
	public static class Media extends ContentProvider {
		static final List<ContentValues> rows = new ArrayList<ContentValues>();
		public boolean onCreate() { return true; }
		public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
		public String getType(Uri u) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

		/**
		 * Matches each row's _data path against the first selection argument, which must be given.
		 * A row's list index is its _id, the same id that insert hands out.
		 */
		public Cursor query(Uri uri, String[] p, String where, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id" });
			for (int i = 0; i < rows.size(); i++)
				if (rows.get(i).getAsString("_data").equals(args[0]))
					c.addRow(new Object[] { i });
			return c;
		}

		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The first insert returns uri/0, the next uri/1.
			return ContentUris.withAppendedId(uri, rows.size() - 1);
		}
	}

	/** A data file of the server's folder, e.g. "apps/1000/infos.json". */
	public JSONObject json(String path) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(data, path).toPath()), "UTF-8"));
	}

	public void write(String path, JSONObject json) throws Exception {
		Files.write(new File(data, path).toPath(), json.toString().getBytes("UTF-8"));
	}

	/** What the server recorded of one kind (records/<kind>.jsonl), oldest first. */
	public List<JSONObject> records(String kind) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		File f = new File(data, "records/" + kind + ".jsonl");
		if (f.exists())
			for (String line : Files.readAllLines(f.toPath()))
				if (!line.trim().isEmpty())
					list.add(new JSONObject(line));
		return list;
	}

	/** Launches the app and waits for its first screen after the splash (the home activity), taking the promo's OK. */
	public Activity launchHome() throws Exception {
		launchApp();
		return home();
	}

	/** Waits for the home activity of the app being started, taking the promo's OK. */
	public Activity home() throws Exception {
		// Stops once the current activity is no longer AppsBuilderMain. While the main screen
		// shows a visible mbButton, it is clicked to take the promo's OK.
		if (!until(() -> {
			View promo = current().findViewById(R.id.mbButton);
			if (promo != null && promo.isShown() && current() instanceof AppsBuilderMain)
				promo.performClick();
			return !(current() instanceof AppsBuilderMain);
		}, 60))
			throw new AssertionError("no home screen; on screen: " + texts());
		return current();
	}

	public Activity launch(Intent intent) {
		return start(intent);
	}

	public Activity launchApp() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), AppsBuilderMain.class.getName()));
	}

	@SuppressWarnings("unchecked")
	private Activity start(Intent intent) {
		try {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
			activities.add(controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts a service as Android would: the one the intent names or resolves to, created once, then given the intent. */
	@SuppressWarnings("unchecked")
	public Service startService(Intent intent) throws Exception {
		// The intent must resolve to a service of the app, or this line throws.
		String name = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo.name;
		if (!services.containsKey(name))
			services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name)).create());
		// Every call delivers the intent again, with flags 0 and start id 1, to the instance
		// created on the first call.
		return services.get(name).withIntent(intent).startCommand(0, 1).get();
	}

	/** The intents by which the app asked to start or bind services of this action or class, oldest first. */
	public List<Intent> asked(String target) {
		List<Intent> list = new ArrayList<Intent>();
		// Matches on the intent's action or on its component's class name; an intent with neither
		// is never listed.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
			if (target.equals(i.getAction()) || i.getComponent() != null && target.equals(i.getComponent().getClassName()))
				list.add(i);
		return list;
	}

	/** The app's alarms; fire one as Android would with startService(shadowOf(alarm.operation).getSavedIntent()). */
	public List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	public Activity current() {
		// The last controller added is taken as the screen on top; null when none is running.
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	/** Lets the main looper and the app's threads run until the condition holds; false on timeout. */
	public boolean until(Callable<Boolean> condition, long seconds) throws Exception {
		// The timeout is wall-clock time. The condition is checked only after a step, so at least
		// one step runs even if it already holds; with 0 seconds nothing runs and the result is
		// false.
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			step();
			if (condition.call())
				return true;
		}
		return false;
	}

	public void step() throws InterruptedException {
		// 100 ms of looper time and 20 ms of real time per round, so the app's own threads also
		// get to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(20);
		Intent next;
		// Intents with a component are app screens and are started here; the rest are meant for
		// other apps and are only kept in outside.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (next.getComponent() != null)
				start(next);
			else
				outside.add(next);
		// Walks from the top down so that removing an entry leaves the indexes still to visit
		// unchanged.
		for (int i = activities.size() - 1; i >= 0; i--)
			if (activities.get(i).get().isFinishing()) {
				activities.get(i).pause().stop().destroy();
				activities.remove(i);
			}
	}

	public void stop() {
		server.stop();
	}

	/** Taps the view showing this text, as a finger would: a row of a list or grid, else the clickable view around it. */
	public void tap(String text) throws Exception {
		// The first visible TextView whose whole text equals the argument, searched depth first.
		View v = find(current().getWindow().getDecorView(), text);
		if (v == null)
			throw new AssertionError("\"" + text + "\" is not on screen: " + texts());
		// Inside a list or grid, the tap becomes an item click on the AdapterView, made with the
		// ancestor that is its direct child so that onItemClick gets the right position.
		for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
			if (child.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) child.getParent();
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		// Otherwise the click goes to the nearest clickable ancestor, or to the root if none is
		// clickable.
		while (!v.isClickable() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
	}

	private static View find(View v, String text) {
		// A view that is not VISIBLE hides its whole subtree, INVISIBLE ones included.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The texts shown on the current activity's screen. */
	public List<String> texts() {
		List<String> texts = new ArrayList<String>();
		if (current() != null)
			collect(current().getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are left out.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
	}
}
