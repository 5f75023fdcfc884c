// Plain stand-in for the Google Maps Android API v2, which the real library would provide.
// Only the members MapActivity calls; it draws nothing and keeps the markers and lines it is handed.
package com.google.android.gms.maps.model;

public final class Marker {
	private final MarkerOptions options;

	/** Made by GoogleMap.addMarker. */
	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public String getTitle() {
		return options.getTitle();
	}
}
