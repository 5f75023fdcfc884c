// Plain stand-in for the Google Maps Android API v2, which the real library would provide.
// Only the members MapActivity calls; it draws nothing and keeps the markers and lines it is handed.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final ArrayList<Marker> markers = new ArrayList<Marker>();
	private final ArrayList<Polyline> polylines = new ArrayList<Polyline>();
	private OnInfoWindowClickListener infoWindowClickListener;

	GoogleMap() {
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options);
		markers.add(m);
		return m;
	}

	public final Polyline addPolyline(PolylineOptions options) {
		Polyline p = new Polyline(options);
		polylines.add(p);
		return p;
	}

	/**
	 * Ignores the update, where the real map moves its camera.
	 */
	public final void moveCamera(CameraUpdate update) {
	}

	public final void clear() {
		markers.clear();
		polylines.clear();
	}

	/**
	 * The listener is only stored and never called here; the real map calls it when an info window
	 * is tapped.
	 */
	public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	/** Stand-in only (not in the real API): the markers on the map, in the order added. */
	public List<Marker> getMarkers() {
		return markers;
	}

	/** Stand-in only (not in the real API): the polylines on the map, in the order added. */
	public List<Polyline> getPolylines() {
		return polylines;
	}

	/** Stand-in only (not in the real API): the listener an info-window tap would reach. */
	public OnInfoWindowClickListener getOnInfoWindowClickListener() {
		return infoWindowClickListener;
	}
}
