/*
 * Draws the selected day's POIs from the current plan as markers on the map, adds a route polyline
 * fetched from s.routeAddress, and opens a POI's screen from its marker's info window. The chosen
 * day lives in s.day, the fetched route in route, and markers maps each Marker back to its POIid.
 * In onResume the activity registers itself for network updates, and GPS updates when enabled,
 * through the LocationManager fields of StorageApplication. onLocationChanged then checks every
 * POI of the whole plan and calls nearby, which shows a dialog or a notification depending on
 * s.sendPopup; onResume and onPause switch that flag.
 */
package com.valmevex.e_tourist;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the chosen day's POIs and route. The activity stays the location listener of the trip
 * (StorageApplication.listener) until cleanUp, so it warns about nearby POIs also from the
 * background, by notification.
 */
public class MapActivity extends FragmentActivity implements CallBack, LocationListener, GoogleMap.OnInfoWindowClickListener {
	SupportMapFragment fragment;
	GoogleMap map;
	/**
	 * Rebuilt on every drawDay, so an info-window click can be turned back into a POIid.
	 */
	HashMap<Marker,Integer> markers = new HashMap<Marker,Integer>();
	PolylineOptions route;				// the drawn route, redrawn with the markers on resume

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Support.setLocale(this);
		setContentView(R.layout.activity_map);
		StorageApplication s = (StorageApplication) getApplicationContext();
		// support-v4 r7 cannot inflate a <fragment> on API 11+, so the map is added in code.
		FragmentManager fm = getSupportFragmentManager();
		// Looking the fragment up first reuses the one restored after a recreation instead of
		// adding a second map.
		fragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
		if(fragment==null){
			fragment = SupportMapFragment.newInstance();
			fm.beginTransaction().add(R.id.map, fragment).commit();
		}
		JSONArray days = days();
		String[] names = new String[days.length()];
		for(int i=0;i<names.length;i++)
			names[i] = getString(R.string.dan)+" "+(i+1);
		// A day index beyond the plan, such as 3 when there are two days, falls back to −1, which
		// every reader treats as day 0.
		if(s.day>=names.length)
			s.day=-1;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner sp = (Spinner) findViewById(R.id.daySpinner);
		sp.setAdapter(adapter);
		sp.setSelection(s.day<0 ? 0 : s.day);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				StorageApplication s = (StorageApplication) getApplicationContext();
				// The first call reports the selection set above; only a new day redraws.
				if(pos!=(s.day<0 ? 0 : s.day)){
					s.day=pos;
					// true recentres the camera and fetches a route for the newly chosen day.
					drawDay(true);
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		StorageApplication s = (StorageApplication) getApplicationContext();
		// false routes nearby POIs to a dialog while this screen is in front.
		s.sendPopup=false;
		// The map exists once the fragment has its view; it is drawn in full the first time, and
		// later only repainted (visited colours) from the kept route.
		if(map==null){
			// getMap gives null until the fragment has its view; in that case drawing waits for a
			// later onResume.
			map = fragment.getMap();
			if(map!=null){
				map.setOnInfoWindowClickListener(this);
				drawDay(true);
			}
		}else
			drawDay(false);

		// Whatever listener was registered before is unregistered first, so only this instance
		// receives updates.
		if(s.listener!=null){
			if(s.networkManager!=null)
				s.networkManager.removeUpdates(s.listener);
			if(s.gpsManager!=null)
				s.gpsManager.removeUpdates(s.listener);
		}
		s.listener=this;
		// Both fields hold the same system LocationManager.
		s.gpsManager=s.networkManager=(LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// A minimum distance of 0 means every fix at this interval, which is in milliseconds,
		// reaches onLocationChanged.
		s.networkManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, s.NETWORK_FREQUENCY_PASSIVE, 0, this);
		if(s.vklopiGPS){
			// Requesting again with the same listener replaces the earlier GPS request, so this
			// restores the active rate after onPause lowered it.
			s.gpsManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, s.GPS_FREQUENCY_ACTIVE, 0, this);
			// Asked once per trip (cleanUp resets asked).
			if(!s.gpsManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !s.asked){
				s.asked=true;
				ask(null, getString(R.string.vklopi_gps), new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StorageApplication s = (StorageApplication) getApplicationContext();
		// Updates go on in the background, GPS less often, until cleanUp removes the listener.
		s.sendPopup=true;
		// Only when GPS is in use and this instance is still the trip's listener does the GPS
		// request drop to GPS_FREQUENCY_PASSIVE.
		if(s.vklopiGPS && s.listener==this && s.gpsManager!=null)
			s.gpsManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, s.GPS_FREQUENCY_PASSIVE, 0, this);
	}

	/** The days of the current plan, read anew each time (an edit replaces the plan). */
	JSONArray days(){
		StorageApplication s = (StorageApplication) getApplicationContext();
		try{
			// Any failure, including a null currentPlan, gives an empty array, which drawDay
			// treats as nothing to draw and onLocationChanged as no POIs.
			return s.currentPlan.getJSONObject("data").getJSONArray("days");
		}catch(Exception e){
			return new JSONArray();
		}
	}

	boolean visited(JSONObject poi) throws JSONException {
		StorageApplication s = (StorageApplication) getApplicationContext();
		// A POI counts as visited if the plan flags it, or if its id appears in s.visitedList.
		return poi.optBoolean("isVisited") || s.visitedList.contains(poi.getInt("POIid"));
	}

	/**
	 * Puts a marker on each POI of the chosen day. With newDay the camera moves to the first one
	 * and the route (first POI to last, the others as waypoints) is fetched anew.
	 */
	void drawDay(boolean newDay){
		StorageApplication s = (StorageApplication) getApplicationContext();
		JSONArray days = days();
		// With no map or no days there is nothing to draw; onResume tries getMap again next time.
		if(map==null || days.length()==0)
			return;
		// Clearing the map also removes the polyline, which is why the kept route is added again
		// below when the day has not changed.
		map.clear();
		markers.clear();
		try{
			// −1 draws day 0, the same day the spinner shows for it.
			JSONArray pois = days.getJSONObject(s.day<0 ? 0 : s.day).getJSONArray("POIs");
			String[] points = new String[pois.length()];
			for(int i=0;i<pois.length();i++){
				JSONObject poi = pois.getJSONObject(i);
				LatLng pos = new LatLng(poi.getDouble("POIlat"), poi.getDouble("POIlng"));
				// Coordinates as "lat,lng" text for the route URL, for example "46.05,14.5".
				points[i] = pos.latitude+","+pos.longitude;
				// Green marks visited POIs and red the rest; the snippet holds up to four POItype
				// entries, followed by "..." when more are cut.
				Marker m = map.addMarker(new MarkerOptions().position(pos).title(poi.getString("POIname"))
						.snippet(Support.getFirstElements(poi.optString("POItype"), 4))
						.icon(BitmapDescriptorFactory.defaultMarker(visited(poi) ? BitmapDescriptorFactory.HUE_GREEN : BitmapDescriptorFactory.HUE_RED)));
				markers.put(m, poi.getInt("POIid"));
				// Only a new day moves the camera, to zoom 15 on its first POI, so a repaint on
				// resume keeps the user's view.
				if(i==0 && newDay)
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 15));
			}
			if(!newDay){
				if(route!=null)
					map.addPolyline(route);
				return;
			}
			// Resetting first means a day with fewer than two POIs keeps no line from the previous
			// day.
			route=null;
			if(points.length<2)
				return;
			String url = s.routeAddress+"?origin="+points[0]+"&destination="+points[points.length-1];
			// For POIs A, B, C, D, the URL gets origin=A, destination=D and waypoints=B%7CC; two
			// POIs give no waypoints at all.
			for(int i=1;i<points.length-1;i++)
				url += (i==1 ? "&waypoints=" : "%7C")+points[i];	// "|", encoded for HttpPost
			// tripTransport 1 asks for a walking route; any other or missing value asks for
			// driving.
			url += "&mode="+(s.currentPlan.getJSONObject("data").optInt("tripTransport")==1 ? "walking" : "driving");
			// The reply reaches getResult under the name "route".
			new JSON(this).fetchRoute("route", url);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	@Override
	public void getResult(String name, JSONObject json) {
		if(!name.equals("route"))
			return;
		try{
			// Steps follow each other, so the route is the first start and then every end.
			PolylineOptions line = new PolylineOptions().color(Color.BLUE);
			// Only the first of the returned routes is drawn.
			JSONArray legs = json.getJSONArray("routes").getJSONObject(0).getJSONArray("legs");
			for(int i=0;i<legs.length();i++){
				JSONArray steps = legs.getJSONObject(i).getJSONArray("steps");
				for(int j=0;j<steps.length();j++){
					JSONObject step = steps.getJSONObject(j);
					// For steps A→B and B→C, the line gets A, then B and C, because only the very
					// first step adds its start.
					if(line.getPoints().isEmpty())
						line.add(latLng(step.getJSONObject("start_location")));
					line.add(latLng(step.getJSONObject("end_location")));
				}
			}
			// Kept so that drawDay(false) can add it again after map.clear().
			route = line;
			if(map!=null)
				map.addPolyline(route);
		}catch(Exception e){
			// null (server error) or a reply without a route
			Toast.makeText(getApplicationContext(), getString(R.string.napaka_streznik), Toast.LENGTH_SHORT).show();
		}
	}

	LatLng latLng(JSONObject o) throws JSONException {
		return new LatLng(o.getDouble("lat"), o.getDouble("lng"));
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// A marker missing from the map gives null, and nothing opens.
		Integer id = markers.get(marker);
		if(id!=null)
			startActivity(poiIntent(id));
	}

	Intent poiIntent(int id){
		Intent i = new Intent(this, ZnamenitostActivity.class);
		i.putExtra("id", id);
		return i;
	}

	/** A yes/no dialog: da starts the intent, ne cancels. */
	void ask(String title, String message, final Intent yes){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// With a null title, the dialog shows only the message, as for the GPS prompt.
		if(title!=null)
			alert.setTitle(title);
		alert.setMessage(message);
		alert.setPositiveButton(getString(R.string.da), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The dialog closes when the button is pressed, and the intent, either location
				// settings or a POI screen, opens.
				startActivity(yes);
			}
		});
		alert.setNegativeButton(getString(R.string.ne), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}

	/**
	 * Each unvisited POI of the whole plan that comes within 100 m is offered once per trip
	 * (s.seen): by dialog while the map is in front, otherwise by notification.
	 */
	@Override
	public void onLocationChanged(Location location) {
		StorageApplication s = (StorageApplication) getApplicationContext();
		// With prenosZnamenitosti off, no POI is checked at all.
		if(!s.prenosZnamenitosti)
			return;
		// distanceBetween writes metres into distance[0]; the same one-slot array is reused for
		// every POI.
		float[] distance = new float[1];
		JSONArray days = days();
		try{
			for(int d=0;d<days.length();d++){
				JSONArray pois = days.getJSONObject(d).getJSONArray("POIs");
				for(int i=0;i<pois.length();i++){
					JSONObject poi = pois.getJSONObject(i);
					String key = ""+poi.getInt("POIid");
					// Visited or already offered POIs are skipped before any distance is computed;
					// seen is keyed by the POIid as text.
					if(visited(poi) || s.seen.containsKey(key))
						continue;
					Location.distanceBetween(location.getLatitude(), location.getLongitude(), poi.getDouble("POIlat"), poi.getDouble("POIlng"), distance);
					// Exactly 100 m still counts: 99.8 m offers the POI, 100.2 m does not.
					if(distance[0]<=100){
						// Marked seen before the prompt, so the next fix cannot offer the same POI
						// again while the first prompt is still up.
						s.seen.put(key, true);
						nearby(poi.getInt("POIid"), poi.getString("POIname"));
					}
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	void nearby(int id, String name){
		StorageApplication s = (StorageApplication) getApplicationContext();
		if(!s.sendPopup){
			ask(name, getString(R.string.blizu), poiIntent(id));
		}else{
			// One request code per POI, so each notification keeps its own id extra.
			PendingIntent pi = PendingIntent.getActivity(this, id, poiIntent(id), PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder b = new NotificationCompat.Builder(this)
					.setSmallIcon(android.R.drawable.ic_dialog_map)
					.setContentTitle(name)
					.setContentText(getString(R.string.blizu))
					.setContentIntent(pi)
					.setAutoCancel(true);
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The POI id is also the notification id, so a second alert for the same POI would
			// replace the first rather than stack.
			nm.notify(id, b.getNotification());
		}
	}

	/**
	 * Provider changes need no handling here; a disabled GPS is handled by the prompt in onResume.
	 */
	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
