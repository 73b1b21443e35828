/*
 * Handles GCM intents on a worker thread: a data message's "message" extra is parsed as JSON, the
 * push id is recorded, and a notification is posted that opens either a given link or the app's
 * push screen. registerOnAppsBuilderServer reports a GCM registration id to the configured server
 * and tells the caller whether it answered "1".
 */
package com.solmevo;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;

import org.json.JSONObject;

public class GCMIntentService extends IntentService {
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	public GCMIntentService() {
		// IntentService uses this string only as the name of its worker thread.
		super(GCM_SENDER_ID);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		// Empty extras and the error and deleted types are ignored.
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// error
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				// deleted messages
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// valid message
				onMessage(this, extras);
			}
		}
		// Runs on every path, whatever the extras or message type held.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void onMessage(Context context, Bundle extras) {
		String sPush = extras.getString("message");
		String pushId = extras.getString("pushid");
		try {
			JSONObject push = new JSONObject(sPush);
			Uri uri = null;

			String operation = push.optString("open");
			String message = push.optString("message");

			// "link" opens the JSON's "url" field with ACTION_VIEW; "url" or any other value
			// leaves uri null, so the notification opens Utilities.getPushIntent instead.
			if (operation.equalsIgnoreCase("url")) {
				// default
			} else if (operation.equalsIgnoreCase("link")) {
				String sUrl = push.optString("url");
				uri = Uri.parse(sUrl);
			}
			// Recorded before the notification; a JSON parse failure above skips both.
			Utilities.setPushReceived(context, pushId);
			// generate Notification
			generateNotification(context, pushId, message, uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// create a Notification in the NotificationBar of the phone.
	@SuppressWarnings("deprecation")
	private void generateNotification(Context c, String pushId, String message, Uri uri) {
		// create a unique id for the pending Intent; currentTimeMillis is used
		int iUniqueId = (int) (System.currentTimeMillis() & 0xfffffff);

		Intent intent;
		if (uri == null) {
			intent = Utilities.getPushIntent(c, pushId, message);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}

		// The request code is the clock's low 28 bits, always non-negative, so successive pushes
		// get distinct PendingIntents.
		PendingIntent pIntent = PendingIntent.getActivity(c, iUniqueId, intent, 0);
		NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder pushNotification = new NotificationCompat.Builder(c);
		pushNotification.setContentTitle(getString(R.string.app_name)).setContentIntent(pIntent).setContentText(message).setSmallIcon(R.drawable.icon).setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.icon));
		pushNotification.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		// Green light, 300 ms on and 1000 ms off.
		pushNotification.setLights(Color.GREEN, 300, 1000);

		Notification notification = pushNotification.build();
		// Tapping removes it, but clear-all does not.
		notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR | Notification.FLAG_SHOW_LIGHTS;

		// Fixed id 1, so a new push replaces the previous notification.
		notificationManager.notify(1, notification);
	}

	public static void registerOnAppsBuilderServer(final Context context, String registrationId, final AppsBuilderApplication.OnSuccessListener onSuccessListener) {
		HashMap<String, String> data = new HashMap<String, String>();
		// The URL is baseurl plus push_register formatted with app_id; the id is sent as
		// "registrationid".
		String url = context.getString(R.string.baseurl) + String.format(context.getString(R.string.push_register), context.getString(R.string.app_id));
		data.put("registrationid", registrationId);
		Utilities.getRemoteFile(context, url, data, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData data) {
				String response = data._result;
				// Only a response equal to "1", ignoring case, counts as success; null or anything
				// else reports false, and a null listener is skipped.
				if ((response != null) && response.equalsIgnoreCase("1")) {
					// success
					if (onSuccessListener != null) {
						onSuccessListener.callback(true);
					}
				} else {
					// error
					if (onSuccessListener != null) {
						onSuccessListener.callback(false);
					}
				}
			}
		}, true);
	}
}
