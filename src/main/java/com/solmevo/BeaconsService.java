/*
 * Keeps beacon notifications running while the device is near an enabled beacon. A start binds to
 * a messenger service, registers this package with it, and once connected binds the iBeacon
 * manager. When that manager reports ready, ranging starts for each stored beacon, and a ranged
 * beacon close enough for its row's distance class raises a notification. A separate thread
 * rechecks the location of enabled beacons each minute. When none is in area, it unbinds both
 * services and stops this one; that thread is the only writer of the beacons cursor field.
 */
package com.solmevo;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;

import java.util.Collection;
import java.util.Iterator;

public class BeaconsService extends Service implements IBeaconConsumer {

	/**
	 * Created only in onServiceConnected, so it stays null, and ranging never starts, until the
	 * messenger service connects; unBindBeacons checks for that.
	 */
	private IBeaconManager iBeaconManager;
	private Cursor beacons;

	private Messenger mService;
	private boolean boundToAbService = false;

	private ServiceConnection mConnection = new ServiceConnection() {
		// Registration comes before beacon binding: the manager is fetched and bound only after
		// the register message is sent, so onIBeaconServiceConnect always follows a connected
		// messenger service; a failed send is only logged and binding still goes ahead.
		public void onServiceConnected(ComponentName className, IBinder service) {
			boundToAbService = true;
			mService = new Messenger(service);
			Message msg = Message.obtain(null, ABServerService.MSG_REGISTER_CLIENT);
			Bundle bb = new Bundle();
			bb.putString("application", getPackageName());
			msg.setData(bb);
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// bind beacons
			iBeaconManager = IBeaconManager.getInstanceForApplication(getApplicationContext());
			iBeaconManager.bind(BeaconsService.this);
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only clears the flag, so unRegisterService will skip unbindService after this.
			boundToAbService = false;
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result = super.onStartCommand(intent, flags, startId);
		Log.i("XXX", "NEW BeaconsService called");
		// A sticky restart can deliver a null intent; then nothing is bound and no checking thread
		// starts.
		if(intent != null) {
			beacons(new AppsBuilderApplication.OnJobCompleteListener() {
				@Override
				public void callback(AppsBuilderApplication.ABResult success) {
					// bind this service to the background service
					Intent bindIntent = new Intent("com.appsbuilder.intent.action.background_services");
					// Uses an implicit action intent; the connection callback drives the rest of
					// the startup.
					bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
					// background service thread running
					Thread bgServiceThread = new Thread(new Runnable() {
						@Override
						public void run() {
							boolean activeBeacon = true;
							DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(getApplicationContext());
							// The loop repeats each minute while at least one enabled, currently
							// available beacon is within 1.0 of the device per Utilities.inArea,
							// and tears down after a pass that finds none.
							while (activeBeacon) {
								activeBeacon = false;
								// check data
								dbHelper.open();
								// Only rows with enabled = 1 whose date_available has passed are
								// returned, so beacons on a notification cooldown do not keep the
								// service alive.
								beacons = dbHelper.getAllBeaconsEnabled();
								while (beacons.moveToNext()) {
									double latitude = beacons.getDouble(beacons.getColumnIndex(DBBeaconsAdapter.KEY_LATITUDE));
									double longitude = beacons.getDouble(beacons.getColumnIndex(DBBeaconsAdapter.KEY_LONGITUDE));
									if (Utilities.inArea(getApplicationContext(), latitude, longitude, 1.0)) {
										activeBeacon = true;
									} 
								}
								beacons.close();
								dbHelper.close();
								// Teardown order is beacon manager first, then the unregister
								// message and unbind, then stopSelf; activeBeacon is false here,
								// so the outer loop also exits.
								if (!activeBeacon) {
									Log.i("XXX", "out of range");
									unBindBeacons();
									unRegisterService();
									stopSelf();
								} else {
									Log.i("XXX", "Thread is running: " + this.toString());
									try {
										// An interrupt only cuts the wait short; the loop goes on
										// to the next check.
										Thread.sleep(60 * 1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}
					});
					bgServiceThread.start();
				}
			});
		}
		return result;
	}

	/**
	 * Does nothing until the messenger exists, and unbinds only while the connection is still
	 * marked bound.
	 */
	private void unRegisterService() {
		if (mService != null) {
			Message msg = Message.obtain(null, ABServerService.MSG_UNREGISTER_CLIENT);
			Bundle bb = new Bundle();
			bb.putString("application", getPackageName());
			msg.setData(bb);
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if (boundToAbService) {
				unbindService(mConnection);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients cannot bind to this service; it works only through onStartCommand.
		return null;
	}

	@Override
	public void onIBeaconServiceConnect() {
		// Runs once the manager bound in onServiceConnected reports ready; the database work runs
		// on its own thread.
		Thread iBeaconServiceConnectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (iBeaconManager != null) {
					if (iBeaconManager.isBound(BeaconsService.this)) {
						// Switches to foreground mode, whose scan period is set to 1000 ms below.
						iBeaconManager.setBackgroundMode(BeaconsService.this, false);
					}
					/** Setup region **/
					iBeaconManager.setForegroundScanPeriod(1000);
					iBeaconManager.setRangeNotifier(new RangeNotifier() {
						@Override
						public void didRangeBeaconsInRegion(Collection<IBeacon> iBeaconsCollection, Region region) {
							// Each ranged beacon is matched to at most one stored row by UUID,
							// major and minor that is available now; rows on cooldown give an
							// empty cursor and are skipped, as are beacons with accuracy 0 or
							// less.
							if (iBeaconsCollection.size() > 0) {
								Iterator<IBeacon> itr = iBeaconsCollection.iterator();
								DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(getApplicationContext());
								dbHelper.open();
								while (itr.hasNext()) {
									IBeacon ibeacon = itr.next();
									Cursor cursor = dbHelper.getBeaconAvailable(ibeacon.getProximityUuid(), ibeacon.getMajor(), ibeacon.getMinor());
									if (cursor.getCount() > 0 && ibeacon.getAccuracy() > 0) {
										while (cursor.moveToNext()) {
											int beaconId = cursor.getInt(cursor.getColumnIndex(DBBeaconsAdapter.KEY_ID));
											String message = cursor.getString(cursor.getColumnIndex(DBBeaconsAdapter.KEY_MESSAGE));
											String distance = cursor.getString(cursor.getColumnIndex(DBBeaconsAdapter.KEY_DISTANCE));
											double beacon_distance = Utilities.calculateDistance(ibeacon.getTxPower(), ibeacon.getRssi());
											// A "long" row always fires, "medium" fires at a
											// computed distance of at most 5 and "short" at most
											// 2; any other value fires too. Example: "short" with
											// distance 3.1 makes both parts of the last clause
											// false, so no notification.
											if (distance.equalsIgnoreCase("long") || (distance.equalsIgnoreCase("medium") ? !(beacon_distance > 5) : (!distance.equalsIgnoreCase("short") || !(beacon_distance > 2)))) {
												int time = cursor.getInt(cursor.getColumnIndex(DBBeaconsAdapter.KEY_TIMEOUT));
												// Pushes date_available forward by the row's
												// timeout, so later scans stop matching this row and
												// the beacon does not notify again on every
												// one-second scan.
												dbHelper.setBeaconShowed(beaconId, time);
												Bundle bundle = new Bundle();
												bundle.putInt("ibeacon", beaconId);
												Utilities.generateIbeaconsNotification(getApplicationContext(), message, bundle);
											}
										}
									}
									cursor.close();
								}
								dbHelper.close();
							}
						}
					});
					DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(getApplicationContext());
					dbHelper.open();
					Cursor beacons = dbHelper.getAllBeaconsEnabled();
					while (beacons.moveToNext()) {
						// A RemoteException for one row is dropped and the next row is still
						// tried.
						try {
							String _id = beacons.getString(beacons.getColumnIndex(DBBeaconsAdapter.KEY_ID));
							String uuid = beacons.getString(beacons.getColumnIndex(DBBeaconsAdapter.KEY_UUID));
							int major = beacons.getInt(beacons.getColumnIndex(DBBeaconsAdapter.KEY_MAJOR));
							int minor = beacons.getInt(beacons.getColumnIndex(DBBeaconsAdapter.KEY_MINOR));
							// Rows whose UUID has fewer than 36 characters are not ranged; the row
							// _id becomes the region's unique id.
							if (uuid.length() >= 36) {
								iBeaconManager.startRangingBeaconsInRegion(new Region(_id, uuid, major, minor));
							}
						} catch (RemoteException e) {
						}
					}
					beacons.close();
					dbHelper.close();
				}
			}
		});
		iBeaconServiceConnectThread.start();
	}
	
	/**
	 * Calls the listener at once, on the caller's thread, always with SUCCESS.
	 */
	private void beacons(AppsBuilderApplication.OnJobCompleteListener callback) {
		callback.callback(AppsBuilderApplication.ABResult.SUCCESS);
	}

	private void unBindBeacons() {
		if (iBeaconManager != null) {
			iBeaconManager.unBind(this);
		}
	}
}
