// Plain stand-in for the Google Maps Android API v2, which the real library would provide.
// Only the members MapActivity calls; it draws nothing and keeps the markers and lines it is handed.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		// Both arguments are ignored here, unlike the real factory.
		return new CameraUpdate();
	}
}
