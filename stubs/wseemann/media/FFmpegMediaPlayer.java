// Stands in for wseemann's FFmpegMediaPlayer: keeps a player's state and fires its callbacks on its Looper; plays no sound.
package wseemann.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class FFmpegMediaPlayer {

	public interface OnPreparedListener {
		void onPrepared(FFmpegMediaPlayer mp);
	}

	public interface OnCompletionListener {
		void onCompletion(FFmpegMediaPlayer mp);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(FFmpegMediaPlayer mp, int percent);
	}

	/** Nominal length of every track, in ms: nothing is decoded to learn the real one. */
	private static final int DURATION = 30000;

	private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
	private Uri dataSource;
	private boolean prepared;
	private boolean playing;
	private int position;
	private long startedAt;
	private OnPreparedListener onPreparedListener;
	private OnCompletionListener onCompletionListener;
	private OnBufferingUpdateListener onBufferingUpdateListener;

	private final Runnable completion = new Runnable() {
		@Override
		public void run() {
			pause();
			position = DURATION;
			if (onCompletionListener != null)
				onCompletionListener.onCompletion(FFmpegMediaPlayer.this);
		}
	};

	public void reset() {
		handler.removeCallbacksAndMessages(null);
		dataSource = null;
		prepared = false;
		playing = false;
		position = 0;
	}

	public void setAudioStreamType(int streamtype) {
	}

	public void setDataSource(Context context, Uri uri) {
		dataSource = uri;
	}

	public void prepareAsync() {
		if (dataSource == null)
			throw new IllegalStateException();
		// Prepares on the next turn of its Looper without opening the source, unlike the library,
		// which reads the stream first and can fail.
		handler.post(new Runnable() {
			@Override
			public void run() {
				prepared = true;
				if (onPreparedListener != null)
					onPreparedListener.onPrepared(FFmpegMediaPlayer.this);
			}
		});
	}

	public void start() {
		if (prepared && !playing) {
			playing = true;
			startedAt = SystemClock.uptimeMillis();
			handler.postDelayed(completion, DURATION - position);
			// Reports buffering once, at 100 percent, unlike the library, which reports progress
			// as the stream loads.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (onBufferingUpdateListener != null)
						onBufferingUpdateListener.onBufferingUpdate(FFmpegMediaPlayer.this, 100);
				}
			});
		}
	}

	public void pause() {
		position = getCurrentPosition();
		playing = false;
		handler.removeCallbacks(completion);
	}

	public void stop() {
		pause();
		prepared = false;
	}

	public void seekTo(int msec) {
		boolean wasPlaying = playing;
		pause();
		position = Math.max(0, Math.min(msec, DURATION));
		if (wasPlaying)
			start();
	}

	public boolean isPlaying() {
		return playing;
	}

	public int getDuration() {
		return prepared ? DURATION : 0;
	}

	public int getCurrentPosition() {
		return playing ? (int) Math.min(DURATION, position + SystemClock.uptimeMillis() - startedAt) : position;
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		onPreparedListener = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		onCompletionListener = listener;
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		onBufferingUpdateListener = listener;
	}
}
