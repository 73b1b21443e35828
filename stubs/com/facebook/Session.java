// Stands in for the Facebook SDK 3 Session: a sign-in that opens at once with a token made from the application id and the time.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class Builder {
		private String applicationId;

		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	public static final class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static Session activeSession;

	private final String applicationId;
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private StatusCallback callback;

	private Session(String applicationId) {
		this.applicationId = applicationId;
	}

	/** No session is ever saved into a Bundle, so there is none to restore. */
	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback,
			Bundle bundle) {
		return null;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activeSession != null ? activeSession.applicationId : null);
		setActiveSession(session);
		if (allowLoginUI)
			session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	/**
	 * Opens at once and reports only OPENED, unlike the SDK, which moves to OPENING, shows its
	 * login and opens on the login result.
	 */
	public void openForRead(OpenRequest openRequest) {
		callback = openRequest.callback;
		accessToken = applicationId + "|" + System.currentTimeMillis();
		setState(SessionState.OPENED);
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		setState(SessionState.CLOSED);
	}

	/**
	 * Always false here, whereas the SDK returns true and finishes the login when the result
	 * belongs to its login request.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	private void setState(SessionState newState) {
		state = newState;
		if (callback != null)
			callback.call(this, newState, null);
	}
}
