// Stands in for Google Mobile Ads' AdRequest and its Builder: a request that no ad service answers.
package com.google.android.gms.ads;

import android.location.Location;

public final class AdRequest {

	public static final class Builder {

		public Builder setLocation(Location location) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
