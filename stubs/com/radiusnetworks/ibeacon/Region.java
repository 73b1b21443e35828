// Stands in for the Radius Networks iBeacon library's Region: the beacons of a uuid, major and minor (null matches any).
package com.radiusnetworks.ibeacon;

public class Region {
	final String uniqueId;
	private final String proximityUuid;
	private final Integer major;
	private final Integer minor;

	public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
		this.uniqueId = uniqueId;
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
	}

	boolean matches(IBeacon beacon) {
		return (proximityUuid == null || proximityUuid.equalsIgnoreCase(beacon.getProximityUuid()))
				&& (major == null || major == beacon.getMajor()) && (minor == null || minor == beacon.getMinor());
	}
}
