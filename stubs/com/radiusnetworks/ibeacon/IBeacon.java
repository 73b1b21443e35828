// Stands in for the Radius Networks iBeacon library's IBeacon: a beacon as the radio hears it.
package com.radiusnetworks.ibeacon;

public class IBeacon {
	private final String proximityUuid;
	private final int major;
	private final int minor;
	private final int txPower;
	private final int rssi;

	public IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi) {
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
		this.txPower = txPower;
		this.rssi = rssi;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getTxPower() {
		return txPower;
	}

	public int getRssi() {
		return rssi;
	}

	/** Distance in metres by free-space path loss from the power at 1 m (txPower); -1 when unknown. */
	public double getAccuracy() {
		return rssi == 0 ? -1 : Math.pow(10, (txPower - rssi) / 20.0);
	}
}
