/*
 * An IntentService that does two jobs on each start. onStartCommand reads the app's JSON config on
 * a new thread. If an enabled entry in "beacons" lies in range of the device, it binds to
 * ABServerService, registers as a client with its package name, and acts on the MSG_RESPONSE reply
 * by starting the beacon service action or posting a one-time notification. super.onStartCommand
 * then queues the intent for onHandleIntent, which posts to the stats update_coords address on
 * another thread and ignores the reply. serviceConnected and sConnection are shared by the
 * connection callbacks, the reply handler and onDestroy, so unbind and stopSelf run once per
 * binding.
 */
package com.solmevo;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppsBuilderServices extends IntentService {
	public AppsBuilderServices() {
		super("AppsBuilderServices");
	}
	
	/**
	 * True only between onServiceConnected and the first cleanup; each cleanup path clears it
	 * before unbinding.
	 */
	private boolean serviceConnected = false;
	private ServiceConnection sConnection;

	@Override
	protected void onHandleIntent(Intent intent) {
		final Context context = getApplicationContext();
		Thread threadRegisterDevice = new Thread(new Runnable() {
		    public void run() {
		    	String sUrl = context.getString(R.string.baseurl_stats) + context.getString(R.string.update_coords);
		   		Utilities.getRemoteFile(context, sUrl, null, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
			    	public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {
			    	}
			    }, true);
		    }
		  });
		threadRegisterDevice.start();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind to this service.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
		        final JSONObject json = AppsBuilderApplication.getJsonApp(getApplicationContext());
		        Log.i("XXX", "WakeUp " + getPackageName());
		        if (json != null && json.has("beacons")) {
		        	JSONArray beacons = json.optJSONArray("beacons");
		    	    if (beacons.length() > 0) {
		    	    	Log.i("XXX", "WakeUp " + getPackageName() + " successfully");
		    	    	boolean inArea = false;
		    	    	// The loop stops at the first enabled beacon in range, so at most one bind
		    	    	// happens per start. For beacons [disabled, enabled-in-range,
		    	    	// enabled-in-range], only the second one binds.
		    	    	for (int it = 0; it < beacons.length() && !inArea; it++) {
		    	    		JSONObject beacon = beacons.optJSONObject(it);
		    	    		boolean enabled = beacon.optBoolean("enabled", false);
		    	    		// Missing coordinates default to 0, 0.
		    	    		double latitude = beacon.optDouble("latitude", 0);
		        	        double longitude = beacon.optDouble("longitude", 0);
		        	        if (enabled) {
		        	        	// Passes 1.0 as the range argument to the area check.
		        	        	if (Utilities.inArea(getApplicationContext(), latitude, longitude, 1.0)) {
		        	        		Log.i("XXX", "inArea");
		        	        		inArea = true;
									Intent bindIntent = new Intent(getApplicationContext(), ABServerService.class);
		
									// BIND_AUTO_CREATE starts the server service if it is not
									// running.
									bindService(bindIntent, new ServiceConnection() {
										public void onServiceDisconnected(ComponentName name) {
											// Cleans up only if the reply handler has not done so
											// already.
											if (serviceConnected) {
												serviceConnected = false;
												try {
													unbindService(sConnection);
												}
												catch (Exception e) {
													e.printStackTrace();
												}
												stopSelf();
											}
										}
										public void onServiceConnected(ComponentName name, IBinder service) {
								        	Log.i("XXX", "connected");
								        	serviceConnected = true;
									        // Keeps this connection so the handler and onDestroy
									        // can unbind it later.
									        sConnection = this;
											Messenger mService = new Messenger(service);
											// register this client with the server service
											Message msg = Message.obtain(null, ABServerService.MSG_IS_CLIENT);
											// ServiceConnection callbacks run on the main thread,
											// so this Handler takes the main looper and replies
											// arrive there.
											msg.replyTo = new Messenger(new Handler() {
												@Override
									            public void handleMessage(Message msg) {
													switch (msg.what) {
														// callback from the server service
														case ABServerService.MSG_RESPONSE:
												            // arg1 equal to 1 needs no action. Otherwise the
												            // beacon service starts when Bluetooth is available;
												            // if not, a notification is shown once and the flag
												            // is switched off so later starts stay silent.
												            if (msg.arg1 != 1) {
												            	if (Utilities.isBluetoothAvailable(getApplicationContext())) {
																	startService(new Intent("com.solmevo.intent.action.beacons_services"));
												            	}
												            	else {
												        			AppsBuilderApplication app = (AppsBuilderApplication)getApplication();
												            		if (app.isEnabledBluetoothNotification(getApplicationContext())) {
												            			Utilities.generateIbeaconsAreaNotification(AppsBuilderServices.this);
												        				app.enableBluetoothNotification(getApplicationContext(), false);
												            		}
												            	}
												            }
															break;
														default:
															super.handleMessage(msg);
													}
													
													// Any reply, handled or not, ends the binding and
													// stops this service.
													if (serviceConnected) {
														serviceConnected = false;
														try {
															unbindService(sConnection);
														}
														catch (Exception e) {
															e.printStackTrace();
														}
														stopSelf();
													}
									            }
									    	});
											Bundle b = new Bundle();
								            b.putString("application", getPackageName());
								            msg.setData(b);
											try { mService.send(msg); }
											catch (RemoteException e) {
												e.printStackTrace();
											}
										}
									 }, Context.BIND_AUTO_CREATE);							
		        	        	}
		        	        }
		        	    }
		    	    }
		        }
			}
		});
        thread.start();

        // The superclass queues the intent for onHandleIntent on its worker thread and returns its
        // own start mode.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy() {
		// Releases a binding that is still open if the service is destroyed before a reply.
		if (serviceConnected) {
			serviceConnected = false;
			unbindService(sConnection);
		}
        Log.i("XXX", "PD " + getPackageName());
		super.onDestroy();
	}
}
