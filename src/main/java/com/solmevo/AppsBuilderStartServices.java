/*
 * A receiver that replaces a repeating inexact alarm for the services action, with an interval of
 * 300000 ms (5 minutes) by default. An "hb" extra overrides the interval, and 0 only cancels the
 * alarm. When the "gcm" extra is true, it registers with the external push service and schedules
 * one PushService start 30 seconds later.
 */
package com.solmevo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AppsBuilderStartServices extends BroadcastReceiver {
	private List<String> sendersIds = new ArrayList<String>();
	@Override
	public void onReceive(Context context, Intent intent) {
		long hb = 300000L;
		Bundle b = intent.getExtras();
		// The value is read as a long, so "hb" must be stored as a long extra.
		if (b != null && b.containsKey("hb")) hb = b.getLong("hb");
		
        // service
        PendingIntent service = PendingIntent.getService(context, -1, new Intent("com.solmevo.intent.action.services"), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first, with the same request code and intent, replaces an earlier alarm
        // instead of adding a second one.
        alarmManager.cancel(service);
        // The first run is immediate; RTC alarms do not wake a sleeping device.
        if (hb != 0l) alarmManager.setInexactRepeating(
        		  AlarmManager.RTC, System.currentTimeMillis(), hb, service);
        
        // location
		if (b != null) {
			if (b.getBoolean("location", false)) {
			}
		}
        // gcm
		if (b != null) {
			if (b.getBoolean("gcm", false)) {
				if (Utilities.hasFroyo()) {
					JSONArray push = AppsBuilderApplication.getJsonApp(context).optJSONArray("push");
					if (push != null) {
						for (int x = 0; x < push.length(); x++) {
							if (push.optJSONObject(x).optString("provider").equalsIgnoreCase("appsbuilder")) {
							}
						}
					}
				}
	        	AppsBuilderApplication app = (AppsBuilderApplication)context.getApplicationContext();
	        	app.registerToExternalPushService(context.getApplicationContext());
		        Intent intentPush = new Intent(context, PushService.class);
		        // Adds the list to the received bundle, so PushService gets every original extra
		        // ("hb", "gcm") plus "sendersIds".
		        b.putStringArrayList("sendersIds", (ArrayList<String>)sendersIds);
		        intentPush.putExtras(b);
		        // Request code -2 keeps this alarm separate from the services one; the wakeup
		        // alarm fires once, even if the device sleeps.
		        PendingIntent servicePush = PendingIntent.getService(context, -2, intentPush, PendingIntent.FLAG_UPDATE_CURRENT);
		        alarmManager.cancel(servicePush);
		        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + 30000, servicePush);
			}
		}
	}
	
}
