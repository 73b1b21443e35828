// Stands in for Google Play services' BitmapDescriptor: the bitmap or resource id it was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final Object source;

	BitmapDescriptor(Object source) {
		this.source = source;
	}
}
