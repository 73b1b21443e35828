// Stands in for Google Play services' SupportMapFragment: a support-v4 Fragment whose view is an empty frame and whose map draws nothing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map = new GoogleMap();
		return new FrameLayout(getActivity());
	}

	public final GoogleMap getMap() {
		return map;
	}
}
