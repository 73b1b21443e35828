// Stands in for the Radius Networks iBeacon library's IBeaconManager: ranges, every scan period, the beacons the radio has in range.
package com.radiusnetworks.ibeacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IBeaconManager {
	private static IBeaconManager instance;
	private static volatile List<IBeacon> beaconsInRange = Collections.emptyList();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Set<IBeaconConsumer> consumers = Collections.synchronizedSet(new HashSet<IBeaconConsumer>());
	private final Map<String, Region> regions = new ConcurrentHashMap<String, Region>();
	private volatile RangeNotifier rangeNotifier;
	private volatile long scanPeriod = 1100;

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			for (Region region : regions.values()) {
				List<IBeacon> ranged = new ArrayList<IBeacon>();
				for (IBeacon beacon : beaconsInRange) {
					if (region.matches(beacon))
						ranged.add(beacon);
				}
				if (rangeNotifier != null)
					rangeNotifier.didRangeBeaconsInRegion(ranged, region);
			}
			handler.postDelayed(this, scanPeriod);
		}
	};

	/** Stands for the device's Bluetooth radio: sets the beacons now in range of this device. */
	public static void setBeaconsInRange(Collection<IBeacon> beacons) {
		beaconsInRange = new ArrayList<IBeacon>(beacons);
	}

	public static synchronized IBeaconManager getInstanceForApplication(Context context) {
		if (instance == null)
			instance = new IBeaconManager();
		return instance;
	}

	public boolean checkAvailability() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	public void bind(IBeaconConsumer consumer) {
		consumers.add(consumer);
		// Calls back at once, unlike the library, which calls onIBeaconServiceConnect only after
		// its scanning service connects.
		consumer.onIBeaconServiceConnect();
	}

	public void unBind(IBeaconConsumer consumer) {
		consumers.remove(consumer);
		if (consumers.isEmpty()) {
			regions.clear();
			handler.removeCallbacks(scan);
		}
	}

	public boolean isBound(IBeaconConsumer consumer) {
		return consumers.contains(consumer);
	}

	/**
	 * Ignores backgroundMode, which the library uses to switch to its background scan periods.
	 */
	public boolean setBackgroundMode(IBeaconConsumer consumer, boolean backgroundMode) {
		return isBound(consumer);
	}

	public void setForegroundScanPeriod(long period) {
		scanPeriod = period;
	}

	public void setRangeNotifier(RangeNotifier notifier) {
		rangeNotifier = notifier;
	}

	/**
	 * Needs no bound consumer, unlike the library, which throws RemoteException until its service
	 * is connected.
	 */
	public void startRangingBeaconsInRegion(Region region) throws RemoteException {
		regions.put(region.uniqueId, region);
		handler.removeCallbacks(scan);
		handler.postDelayed(scan, scanPeriod);
	}
}
