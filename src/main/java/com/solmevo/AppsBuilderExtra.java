/*
 * Obtains the device location to measure how far the GPS clock is from the system clock. When Play
 * services are available, it connects a LocationClient stored on the application and tracks only
 * that client's connection state. Otherwise it listens to the network provider, and also to GPS
 * when the app enables it, for 30 seconds. Each GPS fix updates the static gpsTimeDifference.
 */
package com.solmevo;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

import java.util.List;

public class AppsBuilderExtra implements LocationListener,
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {
	private Activity activity;
	private AppsBuilderApplication.OnABAuthListener authCallback;
	private boolean isConnected = false;
	public boolean facebookSessionStarted = false;
	/**
	 * Holds the GPS fix time minus the device time, in milliseconds. It is positive when the
	 * device clock is behind: a fix at 10500 with the clock at 10000 gives 500.
	 */
	public static long gpsTimeDifference;

	public AppsBuilderExtra() {
	}

	public void setUserLocationRetrieve(Context c) {
		AppsBuilderApplication.mLocationClient = new LocationClient(c, this,
				this);
		AppsBuilderApplication.mLocationClient.connect();

	}

	public void initUserLocationRetrieve(Context c,
			AppsBuilderApplication app) {
		if (Utilities.servicesConnected(c)) {
			setUserLocationRetrieve(c);
		} else {
			final LocationManager locationManager = (LocationManager) c
					.getSystemService(Context.LOCATION_SERVICE);
			try {
				List<String> lista = locationManager.getProviders(true);
				if (lista.contains(LocationManager.NETWORK_PROVIDER)) {
					// Requests updates at most every 300 ms with no minimum distance. Only
					// providers found in the enabled list are requested.
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 300, 0, this);
				}
				if (app.getGpsEnabled()
						&& lista.contains(LocationManager.GPS_PROVIDER)) {
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 300, 0, this);
				}
				// Stop listening for location updates after 30 seconds
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(30000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (locationManager != null)
							locationManager.removeUpdates(AppsBuilderExtra.this);
					}
				}).start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Network fixes are ignored here because only the GPS time is used.
		if (location.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
			long gpsTime = location.getTime();
			setGpsTimeDifference(gpsTime - System.currentTimeMillis());
		}
	}

	public static void setGpsTimeDifference(long gpsTimeDifference) {
		AppsBuilderExtra.gpsTimeDifference = gpsTimeDifference;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onConnected(Bundle arg0) {
		isConnected = true;
	}

	@Override
	public void onDisconnected() {
		isConnected = false;
	}

	public boolean isConnected() {
		return isConnected;
	}

}
