package com.solmevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import appsbuilder.server.AppsBuilderServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs the app as Android would: the stand-in server on a data folder, activities started as they are asked for. */
public class AppRunner {
	public static final File SAMPLE = new File("stubs/appsbuilder/server/data");
	public final File data;
	public final AppsBuilderServer server;
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	/** Intents the app started for other apps (no component), oldest first. */
	public final List<Intent> outside = new ArrayList<Intent>();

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

	public Activity current() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	/** Lets the main looper and the app's threads run until the condition holds; false on timeout. */
	public boolean until(Callable<Boolean> condition, long seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			step();
			if (condition.call())
				return true;
		}
		return false;
	}

	public void step() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(20);
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (next.getComponent() != null)
				start(next);
			else
				outside.add(next);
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
		View v = find(current().getWindow().getDecorView(), text);
		if (v == null)
			throw new AssertionError("\"" + text + "\" is not on screen: " + texts());
		for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
			if (child.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) child.getParent();
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		while (!v.isClickable() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
	}

	private static View find(View v, String text) {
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
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
	}
}
