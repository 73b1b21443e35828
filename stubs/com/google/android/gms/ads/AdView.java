// Stands in for Google Mobile Ads' AdView: a blank banner of its ad size that loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private AdSize adSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float dp = getResources().getDisplayMetrics().density;
		setMeasuredDimension(adSize == null ? 0 : (int) (adSize.width * dp), adSize == null ? 0 : (int) (adSize.height * dp));
	}

	public void loadAd(AdRequest request) {
	}
}
