// Plain stand-in for the Google Maps Android API v2, which the real library would provide.
// Only the members MapActivity calls; it draws nothing and keeps the markers and lines it is handed.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	/** Null until the fragment's view exists, as with the real fragment. */
	public final GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (map == null)
			map = new GoogleMap();
		// Returns an empty FrameLayout, where the real fragment returns its map view.
		return new FrameLayout(inflater.getContext());
	}
}
