/*
 * Shows a one-line message, with an optional action button, in a bar at the bottom of an
 * activity's content view. getInstance keeps one bar per activity, and init must set the activity
 * and the fixed mode before any show call, since show reads both. Each show posts its work to the
 * UI thread, inflates the bar's views on first use and reuses them after that. Unless the bar is
 * fixed, a delayed runnable hides it again three seconds later.
 */
package com.solmevo.Other;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solmevo.R;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class MessageBar {

	/**
	 * The map holds its keys weakly and its values through WeakReference, so an entry can vanish
	 * once the activity or the bar is collected; getInstance then builds a new bar.
	 */
	private static final WeakHashMap<Activity, WeakReference<MessageBar>> bars = new WeakHashMap<Activity, WeakReference<MessageBar>>();

	private Activity activity;
	private boolean fixed;
	private View mContainer;
	private TextView mMessage, mButton;
	private OnMessageClickListener listener;

	/**
	 * One runnable serves both the timer and the button, so removeCallbacks can cancel a pending
	 * hide by identity.
	 */
	private final Runnable hide = new Runnable() {
		@Override
		public void run() {
			mContainer.setVisibility(View.GONE);
		}
	};

	public interface OnMessageClickListener {
		void onMessageClick();
	}

	public static synchronized MessageBar getInstance(Activity activity) {
		WeakReference<MessageBar> kept = bars.get(activity);
		MessageBar bar = kept == null ? null : kept.get();
		if (bar == null) {
			bar = new MessageBar();
			bars.put(activity, new WeakReference<MessageBar>(bar));
		}
		return bar;
	}

	public void init(Activity activity, boolean fixed) {
		this.activity = activity;
		this.fixed = fixed;
	}

	public void show(String message) {
		show(message, null, -1, null);
	}

	public void show(String message, String action, int actionColor) {
		show(message, action, actionColor, null);
	}

	public void show(final String message, final String action, final int actionColor, final OnMessageClickListener listener) {
		// The mode is read on the calling thread, so the value at call time applies even if init
		// runs again before the posted runnable does.
		final boolean fixed = this.fixed;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Views are inflated into android.R.id.content only once per bar.
				if (mContainer == null) {
					ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
					activity.getLayoutInflater().inflate(R.layout.messagebar, content);
					mContainer = content.findViewById(R.id.mbContainer);
					// These params place the bar at full width along the bottom edge of the
					// content frame.
					mContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
					mMessage = (TextView) mContainer.findViewById(R.id.mbMessage);
					mButton = (TextView) mContainer.findViewById(R.id.mbButton);
					mButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							hide.run();
							if (MessageBar.this.listener != null)
								MessageBar.this.listener.onMessageClick();
						}
					});
				}
				// Each show replaces the listener, so a button tap calls the one given with the
				// latest message; the shorter overloads pass null, which clears it.
				MessageBar.this.listener = listener;
				mMessage.setText(message);
				mButton.setText(action);
				mButton.setTextColor(actionColor);
				// A null or empty action hides the button; the one-argument show passes null.
				mButton.setVisibility(TextUtils.isEmpty(action) ? View.GONE : View.VISIBLE);
				// Cancelling the earlier hide gives a new message its full three seconds, instead
				// of letting the previous timer hide it early.
				mContainer.removeCallbacks(hide);
				mContainer.setVisibility(View.VISIBLE);
				mContainer.bringToFront();
				// A fixed bar is hidden only when its button is tapped.
				if (!fixed)
					mContainer.postDelayed(hide, 3000);
			}
		});
	}
}
