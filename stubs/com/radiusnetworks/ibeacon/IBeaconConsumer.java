// Stands in for the Radius Networks iBeacon library's IBeaconConsumer.
package com.radiusnetworks.ibeacon;

/**
 * Only the callback here; the real interface also declares bindService, unbindService and
 * getApplicationContext.
 */
public interface IBeaconConsumer {
	void onIBeaconServiceConnect();
}
