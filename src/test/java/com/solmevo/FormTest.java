/*
 * Fills and sends forms of a sample app trimmed to chosen pages and checks what is stored under
 * records in the app data. The helpers launch the home, open its first page, find inputs by row
 * title and answer the system chooser with a generated file. A shadow MediaRecorder that can be
 * told to fail drives the voice recorder through a busy microphone, an empty recording, finishing
 * while recording, and leaving while recording. Other tests cover date formats, value ranges,
 * required fields, refused and unloadable forms, a feed's filter form and its add form.
 */
package com.solmevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.solmevo.Other.AudioRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Forms: a form page, a feed's filter form and a feed's add form, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FormTest {
	AppRunner run;

	/** A device's recorder: start fails while another app holds the microphone, stop fails on a recording with no sound. */
	@Implements(MediaRecorder.class)
	public static class DeviceRecorder extends ShadowMediaRecorder {
		/**
		 * Read on each start and stop call; static, so it keeps its last value across recorders
		 * and the test sets it back to false itself.
		 */
		static boolean failing;
		/**
		 * Every start call is added here in order, failing ones too, so index 2 is the third
		 * recorder started.
		 */
		static final List<DeviceRecorder> made = new ArrayList<DeviceRecorder>();

		@Implementation
		protected void start() {
			made.add(this);
			if (failing)
				throw new IllegalStateException("start failed: -38");
			super.start();
		}

		@Implementation
		protected void stop() {
			if (failing)
				throw new RuntimeException("stop failed.");
			super.stop();
		}
	}

	@After
	public void stop() {
		run.stop();
	}

	/** The sample app with only these pages on its home: sample page_ids, or pages of the test's own. */
	void app(Object... pages) throws Exception {
		run = new AppRunner(AppRunner.SAMPLE);
		JSONObject infos = run.json("apps/1000/infos.json");
		JSONArray all = infos.getJSONArray("categories"), some = new JSONArray();
		// Arguments go in the order given: a String keeps every sample category with that page_id,
		// and a JSONObject is added once, on the first pass of i. For example app("108") leaves
		// only page 108 on the home, while an unknown id adds nothing.
		for (Object p : pages)
			for (int i = 0; i < all.length(); i++)
				if (p instanceof JSONObject ? i == 0 : all.getJSONObject(i).getString("page_id").equals(p))
					some.put(p instanceof JSONObject ? p : all.getJSONObject(i));
		infos.put("categories", some);
		run.write("apps/1000/infos.json", infos);
	}

	/** Launches the app and opens its first page. */
	void open() throws Exception {
		run.launchHome();
		// Taps the first category's name, read back from the infos written by app, so app must run
		// first.
		run.tap(run.json("apps/1000/infos.json").getJSONArray("categories").getJSONObject(0).getString("name"));
	}

	void waitFor(String text) throws Exception {
		// On failure the message lists every text on screen.
		assertTrue(text + " not in " + run.texts(), run.until(() -> run.texts().contains(text), 30));
	}

	/** The input of the form row with this title. */
	View field(String title) {
		TableLayout items = (TableLayout) run.current().findViewById(R.id.items);
		// The table's last child is skipped and never cast to FormItem; a title matching no row
		// gives null.
		for (int i = 0; i < items.getChildCount() - 1; i++)
			if (((FormItem) items.getChildAt(i)).getFormItemTitle().equals(title))
				return ((ViewGroup) items.getChildAt(i).findViewById(R.id.form_item)).getChildAt(0);
		return null;
	}

	static File file(String name) throws Exception {
		// A fresh temporary folder per call, so equal names never clash; the content is always a
		// 40 by 30 PNG, whatever the extension.
		File f = new File(Files.createTempDirectory("media").toFile(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** Taps the media row, then answers the system chooser with this file as Android would. */
	void choose(String title, File f) throws Exception {
		((ViewGroup) field(title)).getChildAt(1).performClick();
		// getNextStartedActivity takes the chooser off the queue, so each choose call sees only
		// its own intent.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(run.current()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	@Test
	public void formSendsEveryFieldWithMediaAndPrefillsNextTime() throws Exception {
		app("108");
		open();
		waitFor("Send");
		((EditText) field("Name")).setText("Anna");
		((EditText) field("Message")).setText("Hello");
		run.tap("Ms");
		choose("Photo", file("photo.png"));
		File video = file("clip.mp4");
		String v = video.getAbsolutePath(); // Android's video decoder: the clip's size and frame
		// Metadata is set for this path so the video row can read a size and a first frame;
		// nothumb.mp4 later gets none.
		ShadowMediaMetadataRetriever.addMetadata(v, MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
		ShadowMediaMetadataRetriever.addMetadata(v, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "40");
		ShadowMediaMetadataRetriever.addMetadata(v, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "30");
		ShadowMediaMetadataRetriever.addFrame(v, 0, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		choose("Video", video);

		Activity form = run.current();
		((ViewGroup) field("Voice message")).getChildAt(1).performClick();
		// Item 1 of the voice dialog opens the recorder; peek keeps the intent queued so it can be
		// paired with the recorder's result later.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent rec = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertTrue(run.until(() -> run.current() instanceof AudioRecorder, 5));
		Activity recorder = run.current();
		// Every source gets a one-second duration, so the recording can be prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		View record = recorder.findViewById(R.id.StartRecording), play = recorder.findViewById(R.id.PlayRecording);
		System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "ASSERT"); // as a device: a call in a wrong state throws
		// The first click starts recording and the second stops it, which must enable play.
		record.performClick();
		record.performClick();
		assertTrue(play.isEnabled());
		for (int i = 0; i < 3; i++) // play, stop, play again
			play.performClick();
		System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
		recorder.findViewById(R.id.FinishButton).performClick();
		assertTrue(run.until(() -> run.current() == form, 5));
		Intent audio = shadowOf(recorder).getResultIntent();
		Files.write(new File(audio.getData().getPath()).toPath(), new byte[100]); // what a real MediaRecorder writes
		// The recorder's result is handed back to the form by hand, with the intent that started
		// it.
		shadowOf(form).receiveResult(rec, shadowOf(recorder).getResultCode(), audio);
		assertTrue(run.texts().containsAll(Arrays.asList("photo.png", "clip.mp4", new File(audio.getData().getPath()).getName())));

		run.tap("Send");
		waitFor("Thank you for your feedback!");
		JSONObject sent = run.records("forms").get(0).getJSONObject("data");
		assertEquals("Anna", sent.getString("name"));
		assertEquals("ms", sent.getString("salutation"));
		// interests, rating, source and visit_date are not filled by the test; their values come
		// from the form's own defaults, the date being today in dd-MM-yyyy.
		assertEquals("[\"news\"]", sent.getJSONArray("interests").toString());
		assertEquals("5", sent.getString("rating"));
		assertEquals("app", sent.getString("source"));
		assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), sent.getString("visit_date"));
		// Each media value's last path segment must name a non-empty file in records/uploads.
		for (String media : new String[] { "photo", "video", "voice" })
			assertTrue(new File(run.data, "records/uploads/" + sent.getString(media).replaceAll(".*/", "")).length() > 0);

		// The record is deleted before reopening, so the prefilled values can only come from the
		// app, not from what was stored.
		new File(run.data, "records/forms.jsonl").delete();
		form.finish();
		run.until(() -> run.current() != form, 5);
		run.tap("Feedback");
		waitFor("Send");
		assertEquals("Anna", ((EditText) field("Name")).getText().toString());
		// Child 1 of the Title radio group is Ms, the choice made earlier, and the photo row shows
		// the path the server returned.
		assertTrue(((RadioButton) ((ViewGroup) field("Title")).getChildAt(1)).isChecked());
		assertTrue(run.texts().contains(sent.getString("photo")));
	}

	@Test
	public void requiredFieldsDateFormatsRangesAndServerRefusal() throws Exception {
		// Born has a default, so the first Submit lists only Pick and Picture as missing. Size's
		// values 0.5 to 1.5 by 0.5 give the three entries 0.5, 1.0 and 1.5; Stars' 1 to 3 by 1
		// gives 1, 2 and 3, so default 2 checks child 1.
		JSONObject form = new JSONObject("{form_datas:["
			+ "{type:'date',title:'Day',name:'day'},{type:'date',title:'Month',name:'month',customkey:'mm-yy',vdefault:'now'},"
			+ "{type:'date',title:'Born',name:'born',customkey:'dd-mm-yyyy',vdefault:'01-02-2013',required:true},"
			+ "{type:'select',title:'Size',name:'size',values:[0.5,1.5,0.5]},{type:'select',title:'Town',name:'town',values:{mi:'Milan',rm:'Rome'},vdefault:'rm'},"
			+ "{type:'radio',title:'Stars',name:'stars',values:[1,3,1],vdefault:'2'},"
			+ "{type:'checkbox',title:'Pick',name:'pick',values:{y:'Yes',n:'No'},required:true},"
			+ "{type:'image',title:'Picture',name:'pic',required:true},{type:'hidden',title:'Token',name:'token',required:true},{type:'video',title:'Clip',name:'clip'}]}");
		app(new JSONObject("{name:'Own form',page_id:'900',option:{type:'form',form:'9'}}"));
		run.write("forms/9.json", form);
		open();
		waitFor("Submit");
		run.tap("Submit");
		waitFor("The following values are required: \r\n> Pick\n> Picture");
		Date now = new Date();
		// A date with no format shows today as yyyy-MM-dd, and mm-yy with default now shows today
		// as MM-yy.
		assertTrue(run.texts().containsAll(Arrays.asList(new SimpleDateFormat("yyyy-MM-dd").format(now),
			new SimpleDateFormat("MM-yy").format(now), "01-02-2013")));
		field("Born").performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 2 is March and Born shows 05-03-2014 in its
		// dd-mm-yyyy format.
		picker.updateDate(2014, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("05-03-2014");
		assertEquals(3, ((Spinner) field("Size")).getCount());
		assertEquals("Rome", ((Spinner) field("Town")).getSelectedItem());
		assertTrue(((RadioButton) ((ViewGroup) field("Stars")).getChildAt(1)).isChecked());
		run.tap("Yes");
		choose("Picture", file("me.png"));
		choose("Clip", file("nothumb.mp4")); // no frame can be read from it
		assertTrue(run.texts().contains("nothumb.mp4"));
		run.tap("Submit");
		// With every required row filled the send is refused: the retry message shows and no
		// record is stored.
		waitFor("Form data were not sent. Try again!");
		assertTrue(run.records("forms").isEmpty());
	}

	/** Opens the voice recorder from the form's voice message row, once the last recorder has closed. */
	Activity recorder() throws Exception {
		// Waits for any previous recorder to close first, so the recorder returned is always the
		// one just opened.
		assertTrue(run.until(() -> !(run.current() instanceof AudioRecorder), 5));
		((ViewGroup) field("Voice message")).getChildAt(1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(run.until(() -> run.current() instanceof AudioRecorder, 5));
		return run.current();
	}

	@Test
	@Config(shadows = DeviceRecorder.class)
	public void recorderWithBusyMicrophoneOrNoSoundGivesNoFileAndFreesTheMicrophone() throws Exception {
		app("108");
		open();
		waitFor("Send");
		Activity recorder = recorder();
		View record = recorder.findViewById(R.id.StartRecording);
		DeviceRecorder.failing = true;
		// With start failing, no progress shows and Finish returns RESULT_CANCELED.
		record.performClick(); // another app holds the microphone
		assertFalse(recorder.findViewById(android.R.id.progress).isShown());
		recorder.findViewById(R.id.FinishButton).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
		recorder = recorder();
		record = recorder.findViewById(R.id.StartRecording);
		DeviceRecorder.failing = false;
		record.performClick();
		DeviceRecorder.failing = true;
		// A recording that starts and then fails to stop also gives RESULT_CANCELED.
		record.performClick(); // stopped at once: nothing recorded
		recorder.findViewById(R.id.FinishButton).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
		DeviceRecorder.failing = false;
		recorder = recorder();
		recorder.findViewById(R.id.StartRecording).performClick();
		recorder.findViewById(R.id.FinishButton).performClick(); // while recording: the recording ends first
		// made index 2 is the third recorder started, the first whose start and stop both work.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, DeviceRecorder.made.get(2).getState());
		assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
		recorder = recorder();
		recorder.findViewById(R.id.StartRecording).performClick();
		recorder.onBackPressed(); // leaving while recording
		assertTrue(run.until(() -> !(run.current() instanceof AudioRecorder), 5));
		// Every recorder, including those whose start or stop failed, must end released, so the
		// microphone is freed.
		for (DeviceRecorder r : DeviceRecorder.made)
			assertEquals(ShadowMediaRecorder.STATE_RELEASED, r.getState());
	}

	@Test
	public void formThatCannotBeLoadedSaysSo() throws Exception {
		app(new JSONObject("{name:'Own form',page_id:'900',option:{type:'form',form:'99'}}"));
		open();
		// Form id 99 is never written, and the message must show with the progress layout hidden.
		waitFor("The form could not be loaded. Try again!");
		assertFalse(run.current().findViewById(R.id.progress_layout).isShown());
	}

	@Test
	public void filterFormShowsOnlyMatchingItemsAndAddOpensTheAddForm() throws Exception {
		app("109");
		JSONObject infos = run.json("apps/1000/infos.json");
		// Setting addform on page 109's option is what makes Add appear on the filtered results.
		infos.getJSONArray("categories").getJSONObject(0).getJSONObject("option").put("addform", "2");
		run.write("apps/1000/infos.json", infos);
		open();
		waitFor("Search");
		((EditText) field("Words")).setText("concert");
		((Spinner) field("City")).setSelection(2);
		run.tap("Search");
		waitFor("Summer concert in Rome");
		assertFalse(run.texts().contains("Market in Turin"));
		run.tap("Add");
		waitFor("Add news");
	}

	@Test
	public void addFormItemAppearsInTheFeed() throws Exception {
		app("103");
		open();
		waitFor("Market in Turin");
		Activity feed = run.current();
		run.tap("Add");
		waitFor("Add news");
		((EditText) field("Title")).setText("Fresh news");
		((EditText) field("Text")).setText("Something happened");
		choose("Photo", file("pic.png"));
		run.tap("Add news");
		// A successful add leaves the form page; the feed is reopened from News and must list the
		// new item first.
		assertTrue(run.until(() -> run.current() != feed, 30));
		run.tap("News");
		waitFor("Market in Turin");
		assertEquals("Fresh news", run.texts().get(0));
		// The stored photo value keeps the chosen file's png extension.
		assertTrue(run.records("forms").get(0).getJSONObject("data").getString("photo").endsWith(".png"));
	}
}
