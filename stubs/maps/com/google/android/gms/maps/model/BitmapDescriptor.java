// Plain stand-in for the Google Maps Android API v2, which the real library would provide.
// Only the members MapActivity calls; it draws nothing and keeps what it is handed.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	/** Stand-in only: the hue of the default marker this describes. */
	public final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
