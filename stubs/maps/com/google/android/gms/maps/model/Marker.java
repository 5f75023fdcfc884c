// Plain stand-in for the Google Maps Android API v2, which the real library would provide.
// Only the members MapActivity calls; it draws nothing and keeps what it is handed.
package com.google.android.gms.maps.model;

public final class Marker {
	private final LatLng position;
	private final String title;
	private final String snippet;
	private BitmapDescriptor icon;

	/** Made by GoogleMap.addMarker. */
	public Marker(MarkerOptions options) {
		position = options.getPosition();
		title = options.getTitle();
		snippet = options.getSnippet();
		icon = options.getIcon();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	/** Stand-in only (not in the real API): the icon last given. */
	public BitmapDescriptor getIcon() {
		return icon;
	}
}
