/*
 * Plays a feed of audio items through one media player held by the application, showing the
 * current item's title, description, thumbnail, elapsed and total time and a seek bar. Selecting
 * an item resets the player, loads the item's URL and prepares it asynchronously, and onPrepared
 * then calls start, which begins playback, schedules a once-per-second UI updater and posts an
 * ongoing notification. When a track completes, the next item is prepared automatically, and after
 * the last item playback pauses. pause stops the updater and removes the notification, and a
 * ringing phone stops the player.
 */
package com.solmevo;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaPlayer;

public class AppsBuilderFragmentAudio extends AppsBuilderFragmentFeed implements FFmpegMediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {
	private TextView title;
	private TextView desc;
	private ImageView play;
	private ImageView imageSpeaker;
	private ImageView thumb;
	private ImageView prev;
	private ImageView next;
	/**
	 * Taken from the application in onActivityCreated, so the same instance outlives this fragment
	 * and is also stopped by AppsBuilderAudioService.
	 */
	private FFmpegMediaPlayer player;
	private String urlItemPlaying;
	private String titleItemPlaying;
	private String descItemPlaying;
	private String thumbItemPlaying;
	private TextView elapsedTime;
	private TextView missingTime;
	private SeekBar trackBar;
	private Runnable updateTimeMedia;
	private static final int ONE_SECOND = 1000;
	private boolean running;
	private Handler mediaHandler = new Handler();
    /**
     * Index into items of the track last passed to preparePlayer; next, prev and completion step
     * from it.
     */
    private int trackNumber;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Set before the superclass builds the view, so the feed layout it inflates is the audio
    	// variant.
    	super.feedType = "audio";
    	view = super.onCreateView(inflater, container, savedInstanceState);

    	thumb = (ImageView) view.findViewById(R.id.audio_thumb);
		title = (TextView) view.findViewById(R.id.audio_title);
		desc = (TextView) view.findViewById(R.id.audio_description);
		play = (ImageView) view.findViewById(R.id.audio_play);
		prev = (ImageView) view.findViewById(R.id.audio_prev);
		next = (ImageView) view.findViewById(R.id.audio_next);
		elapsedTime = (TextView)view.findViewById(R.id.elapsedTime);
		missingTime = (TextView)view.findViewById(R.id.missingTime);
		trackBar = (SeekBar) view.findViewById(R.id.track_bar);
    	
		// The previous and next buttons are shown only on tablets; elsewhere they keep the
		// visibility given by the layout.
		if (Utilities.isTablet(getActivity())) {
			prev.setVisibility(View.VISIBLE);
			next.setVisibility(View.VISIBLE);
		}
		
		trackBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Only changes made by the user are stored, so the updater's setProgress calls do not
			// trigger a seek on release.
			private int progress = 0;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser)
					this.progress = progress;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (progress != 0) {
					// Progress is a percentage, so the target is computed in milliseconds, e.g. a
					// 200000 ms track at 30 gives 200000/100*30 = 60000 ms.
					int trackBarStep = player.getDuration()/100 * progress;
					player.seekTo(trackBarStep);
				}
			}
		});

		play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				if (player.isPlaying()) {
					pause();
				} else {
					// When the position has reached the end, pressing play starts the feed again
					// from its first item instead of resuming.
					if (player.getDuration() != player.getCurrentPosition()){
						start();
					} else {
						onItemClick(null, null, 0, 0);		
					}
				}
            }
        });	
		
		next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Clamped so that pressing next on the last item replays that item instead of
            	// running past the end.
            	onItemClick(null, null, (trackNumber+1) >= items.length() ? items.length()-1 : (trackNumber+1), 0);
            }
        });
		
		prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Clamped at 0, so prev on the first item replays it.
            	onItemClick(null, null, (trackNumber-1) < 0 ? 0 : (trackNumber-1), 0);
            }
        });
		
		return view;
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		AppsBuilderApplication app = (AppsBuilderApplication)getActivity().getApplication();
		player = app.getMediaPlayer();
		// Clears any state left by another screen that used the shared player.
		if (player != null)
			player.reset();
		
		// stop playback when the phone rings
		final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		    @Override
		    public void onCallStateChanged(int state, String incomingNumber) {
		        switch (state) {
		        case TelephonyManager.CALL_STATE_RINGING:
		             // Only the ringing state acts; other call states leave playback as it is.
		             player.stop();
		            break;
		        default:
		            break;
		        }
		        super.onCallStateChanged(state, incomingNumber);
		    }
		};
		
		TelephonyManager mgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	@Override
	protected void setData() {
		super.setData();
		// Posted to the view so that it runs on the UI thread once the view is ready, after the
		// superclass has loaded items.
		view.post(new Runnable() {
			@Override
			public void run() {
				Utilities.showContentAnimation(getActivity(), view.findViewById(R.id.audio_infos), null);
				
				// Shows the first item's details without starting playback.
				prepareItem(0);
				
				// apps that start playing automatically
				ArrayList<Integer> listApp = new ArrayList<Integer>();
				listApp.add(728095);
				listApp.add(968271);
				listApp.add(916641);
				listApp.add(766086);
				 
		    	final int appId = Integer.valueOf(getActivity().getResources().getString(R.string.app_id));		
		    	
				// Playback starts on its own only for the listed app ids and only when the feed
				// has items.
				if (listApp.contains(appId) && items.length() > 0)
					onItemClick(null, null, 0, 0);
			}
	    });
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 	
		// Pausing first stops the updater and cancels the notification before the player is reset
		// for the new track.
		pause();
		if (player != null)
			player.reset();
		preparePlayer(position);
	}
	
	private void preparePlayer(int position) {
		// Positions at or beyond the end are ignored, so completion or next on the last index does
		// nothing here.
		if (position < items.length()) {
			try {
				trackNumber = position;
				prepareItem(position);
				player.reset();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setDataSource(getActivity(), Uri.parse(urlItemPlaying));
				player.setOnPreparedListener(this);
				// Preparation runs in the background; playback begins in onPrepared, so start is
				// not called directly here.
				player.prepareAsync();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void prepareItem(int position) {
		JSONObject it;
		try {
			// A missing key throws JSONException, which leaves the later fields and the views with
			// their previous values.
			it = items.getJSONObject(position);
	       	urlItemPlaying = it.getString("content");
	       	titleItemPlaying = it.getString("title");
	       	descItemPlaying = it.getString("description");
	       	thumbItemPlaying = it.getString("thumb");

	       	title.setText(titleItemPlaying);
	       	desc.setText(descItemPlaying);
	       	
			// The thumbnail view must be a NetworkImageView in the layout, or this cast fails.
			Utilities.setImageView(getActivity(), (NetworkImageView)thumb, thumbItemPlaying);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		ArrayList<Integer> listApp = new ArrayList<Integer>();
		listApp.add(728095);
		listApp.add(968271);
		listApp.add(916641);
		listApp.add(766086);
		 
    	final int appId = Integer.valueOf(getActivity().getResources().getString(R.string.app_id));		
    	
		// For the listed app ids, playback is paused when the fragment stops; for other apps it
		// continues in the background.
		if (listApp.contains(appId) && player.isPlaying())
			pause();
	}
	
	/**
	 * Activity opened by tapping the audio notification: it stops the shared player, removes
	 * notification 0 and finishes at once without showing anything.
	 */
	public static class AppsBuilderAudioService extends Activity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			AppsBuilderApplication app = (AppsBuilderApplication)getApplication();
			app.getMediaPlayer().stop();
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
			finish();
		}
		
	}

	@Override
	public void onPrepared(FFmpegMediaPlayer mp) {
        start();
	}

	@Override
	public void seekTo(int i) {
		player.seekTo(i);			
	}
	
	@Override
	public void start() {
		player.start();
		running = true;	
		
		// Read once after player.start, so getDuration sees the player as playing and returns the
		// real length; the updater below reuses this value.
		final int trackDuration = getDuration();
		missingTime.setText(DateUtils.formatElapsedTime(null, getDuration()/1000));
		play.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_pause));
		updateTimeMedia = new Runnable() {
			@Override
			public void run() {	
				elapsedTime.setText(DateUtils.formatElapsedTime(null, getCurrentPosition()/1000));
				if (trackDuration != 0)
					trackBar.setProgress((getCurrentPosition()*100) / trackDuration);
				
				// Reschedules itself every second until pause removes it.
				mediaHandler.postDelayed(this, ONE_SECOND);
			}
		};
		
		// The handler is shared, so any earlier updater is cleared before this one is queued.
		mediaHandler.removeCallbacks(updateTimeMedia);
		mediaHandler.postDelayed(updateTimeMedia, ONE_SECOND);
		
		player.setOnBufferingUpdateListener(new FFmpegMediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(FFmpegMediaPlayer mp, int percent) {
				trackBar.setSecondaryProgress(percent);
			}
		});
		
		player.setOnCompletionListener(new FFmpegMediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(FFmpegMediaPlayer mp) {
				// Advances to the next item while one exists, otherwise pauses at the end of the
				// feed.
				if (items.length() > trackNumber+1)
					onItemClick(null, null, trackNumber+1, 0);
				else
					pause();
			}
		});
		
    	createAudioNotification();
	}
	
	@Override
	public void pause() {
		player.pause();
		try {
			running = false;
			play.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_play));
			
			if (updateTimeMedia != null)
				mediaHandler.removeCallbacks(updateTimeMedia);
			
			((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts an ongoing notification that the user cannot clear, with the current title and an
	 * indeterminate progress bar; tapping it launches AppsBuilderAudioService to stop playback.
	 */
	public void createAudioNotification() {
		Intent intent = new Intent(getActivity(), AppsBuilderAudioService.class);
		PendingIntent pIntent = PendingIntent.getActivity(getActivity(), 0, intent, 0);
		final NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

		final NotificationCompat.Builder audioNotification = new NotificationCompat.Builder(getActivity());
		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

		audioNotification.setContentTitle(titleItemPlaying)
		.setContentIntent(pIntent).setSmallIcon(R.drawable.icon)
		.setLargeIcon(largeIcon).setProgress(100, 1, true);
		Notification n = audioNotification.build();
		n.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(0, n);
	}

	@Override
	public boolean isPlaying() {
        return player.isPlaying();
	}

	@Override
	public int getDuration() {
        // Returns 0 while the player is not playing, so callers get a length only during playback.
        return player.isPlaying() ? player.getDuration() : 0;
	}
	
	@Override
	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getBufferPercentage() {
		// Fixed value; buffering is shown through the seek bar's secondary progress in start
		// instead.
		return 0;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}
}
