/*
 * Handles intents that ask to register the device with Google Cloud Messaging, and stores the
 * resulting registration id. onHandleIntent reads a gcm flag and a sender id list from the extras.
 * registerGoogleCloud appends a fixed sender id and, on a new thread, registers with GCM. It then
 * saves the id with a hash from Utilities.getHashJson and reports it through GCMIntentService.
 * getRegistrationId reads the id back, returning an empty string when none is saved or the stored
 * hash differs from the current one. Both values share one private preferences file named after
 * AppsBuilderStartServices.
 */
package com.solmevo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.List;

public class PushService extends IntentService {


	public PushService() {
		super("pushService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i("XXX","new push Service");
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			Boolean gcm = bundle.getBoolean("gcm", false);
			if (gcm) {
				// The sender list from the sendersIds extra is modified in place by
				// registerGoogleCloud.
				List<String> sendersIds = bundle.getStringArrayList("sendersIds");
				registerGoogleCloud(PushService.this, sendersIds);
			}			

		}
	}

	private void registerGoogleCloud(final Context context, final List<String> sendersIds) {
		sendersIds.add("YOUR_GCM_SENDER_ID");
		getRegistrationId(context);
			// The blocking gcm.register call runs on its own thread; on IOException the thread
			// ends without storing or reporting anything.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					String regid = null;

					try {
						regid = gcm.register(sendersIds.toArray(new String[sendersIds.size()]));
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
					Log.i("XXX", "now: "+regid);
					storeRegistrationId(context, regid);
					// The success flag passed to the callback is ignored.
					GCMIntentService.registerOnAppsBuilderServer(context, regid, new AppsBuilderApplication.OnSuccessListener() {
						
						@Override
						public void callback(boolean success) {
						}
					});
				}
			}).start();
	}
	
	public static void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		
		// The hash stored beside the id lets getRegistrationId detect a change and discard the
		// saved id.
		String md5CurrentVersion = Utilities.getHashJson(context.getApplicationContext());
		Log.i("XXX", "Saving regId on app version " + md5CurrentVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putString("app_version", md5CurrentVersion);
		// commit writes synchronously, so the values are on disk before the server report starts.
		editor.commit();
	}
	public static String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString("registration_id", "");
		Log.i("XXX", "registration_id: #"+ registrationId+"#");
		if (registrationId.isEmpty()) {
			registrationId = "";
			
		} else {
			// Clear the registration ID if the stored version hash no longer
			// matches the current one.
			String md5RegisteredVersion = prefs.getString("app_version", "");
			String md5CurrentVersion = Utilities.getHashJson(context.getApplicationContext());
	
			if (md5CurrentVersion == null || !md5RegisteredVersion.equals(md5CurrentVersion)) {
				registrationId = "";
			}
		}
	    return registrationId;
	}
	
	public static SharedPreferences getGCMPreferences(Context context) {
	    // The file is named after AppsBuilderStartServices, not this class, so both share one
	    // preferences file.
	    return context.getSharedPreferences(AppsBuilderStartServices.class.getSimpleName(), Context.MODE_PRIVATE);
	}
	
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}

		
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
