// Plain stand-in for the Google Maps Android API v2, which the real library would provide.
// Only the members MapActivity calls; it draws nothing and keeps the markers and lines it is handed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
	private final ArrayList<LatLng> points = new ArrayList<LatLng>();

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolylineOptions color(int color) {
		// The color is dropped; the real options keep it.
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
