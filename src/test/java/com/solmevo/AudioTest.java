/*
 * Robolectric tests of the podcast player. Each test builds the sample app with the podcast as its
 * only section and opens it from the home screen. It then drives the application's
 * FFmpegMediaPlayer through the track list, the seek bar, the play, next and prev buttons, the
 * notification and a ringing call. The helpers rely on openPodcast having set run, a and player.
 */
package com.solmevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import wseemann.media.FFmpegMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	private AppRunner run;
	private Activity a;
	private FFmpegMediaPlayer player;

	/** The sample's podcast (Tone A, Tone E) as the app's only section, opened from the home. */
	private void openPodcast() throws Exception {
		run = new AppRunner(AppRunner.SAMPLE);
		JSONObject infos = run.json("apps/1000/infos.json");
		// Element 4 of the sample's categories is the podcast; every other section is dropped.
		infos.put("categories", new JSONArray().put(infos.getJSONArray("categories").get(4)));
		run.write("apps/1000/infos.json", infos);
		run.launchHome();
		run.tap("Podcast");
		// Tone E's description, 660 Hz, appearing on screen means the track list has been filled.
		assertTrue(run.until(() -> run.texts().contains("660 Hz"), 30));
		a = run.current();
		// The player is held by the application, not the activity, so the test reads its state
		// directly.
		player = ((AppsBuilderApplication) a.getApplication()).getMediaPlayer();
	}

	@After
	public void stop() {
		run.stop();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Passes row as both position and id, then waits up to ten seconds for playback to begin.
	 */
	private void play(int row) throws Exception {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(row), row, row);
		assertTrue(run.until(() -> player.isPlaying(), 10));
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void tappedTrackPlaysWithItsNotificationWhichStopsIt() throws Exception {
		openPodcast();
		assertEquals("Tone A", text(R.id.audio_title));
		play(1);
		// Waiting for 00:05 gives a known point: 5 of the 30-second track is about 16.7 percent,
		// so the bar, which counts in percent, should read 16 within 1.
		assertTrue(run.until(() -> text(R.id.elapsedTime).equals("00:05"), 10));
		assertEquals("Tone E", text(R.id.audio_title));
		assertEquals("660 Hz", text(R.id.audio_description));
		assertEquals("00:30", text(R.id.missingTime));
		SeekBar bar = (SeekBar) a.findViewById(R.id.track_bar);
		assertEquals(16, bar.getProgress(), 1);
		// dragging the bar to the middle
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		// 50 percent of 30000 ms is 15000 ms; the 200 ms tolerance allows for playback going on
		// after the seek.
		assertEquals(15000, player.getCurrentPosition(), 200);
		// Elapsed time starting with 00:1 shows that the display followed the seek past ten
		// seconds.
		assertTrue(run.until(() -> text(R.id.elapsedTime).startsWith("00:1"), 5));
		Notification n = notifications().get(0);
		assertEquals("Tone E", n.extras.getString(Notification.EXTRA_TITLE));
		assertNotNull(n.getLargeIcon());

		// The play button toggles; pausing also removes the notification.
		a.findViewById(R.id.audio_play).performClick();
		assertFalse(player.isPlaying());
		assertTrue(notifications().isEmpty());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 80, true); // dragged while paused
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		// While paused nothing moves, so 80 percent lands exactly on 24000 ms.
		assertEquals(24000, player.getCurrentPosition());
		a.findViewById(R.id.audio_play).performClick();
		assertTrue(player.isPlaying());

		n = notifications().get(0);
		// Sending the notification's content intent stops playback and then removes the
		// notification.
		n.contentIntent.send();
		assertTrue(run.until(() -> notifications().isEmpty(), 5));
		assertFalse(player.isPlaying());
	}

	@Test
	public void nextPrevAndAutoAdvanceStopAtTheEndOfTheList() throws Exception {
		openPodcast();
		play(0);
		// Tone E playing within the minute without a tap shows that Tone A advanced to the next
		// track on its own.
		assertTrue(run.until(() -> text(R.id.audio_title).equals("Tone E") && player.isPlaying(), 60));
		// prev and next (shown on tablets)
		a.findViewById(R.id.audio_next).performClick();
		assertTrue(run.until(() -> player.isPlaying(), 5));
		// Next on the last track keeps Tone E rather than wrapping around to the first.
		assertEquals("Tone E", text(R.id.audio_title));
		a.findViewById(R.id.audio_prev).performClick();
		assertTrue(run.until(() -> player.isPlaying(), 5));
		assertEquals("Tone A", text(R.id.audio_title));
		a.findViewById(R.id.audio_next).performClick();
		assertTrue(run.until(() -> text(R.id.audio_title).equals("Tone E") && player.isPlaying(), 5));
		assertTrue(run.until(() -> !player.isPlaying(), 60));
		// Two more seconds of stepping show that playback does not restart after the last track.
		run.until(() -> false, 2);
		assertFalse(player.isPlaying());
		// The player rests at the end of the 30-second track.
		assertEquals(30000, player.getCurrentPosition());

		play(0);
		// A ringing call must pause the player within one looper step.
		shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "");
		run.step();
		assertFalse(player.isPlaying());
	}
}
