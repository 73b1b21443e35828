// Stands in for Google Play services' GooglePlayServicesUtil: the services are there unless the run says the device lacks them.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
	/** Stands for the device: whether it has Google Play services. */
	public static volatile boolean installed = true;

	public static int isGooglePlayServicesAvailable(Context context) {
		// Only SUCCESS or SERVICE_MISSING, set by the installed flag; the real method checks the
		// device and can return other codes.
		return installed ? ConnectionResult.SUCCESS : 1; // SERVICE_MISSING
	}
}
