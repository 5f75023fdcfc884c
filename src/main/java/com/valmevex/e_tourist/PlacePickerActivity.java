package com.valmevex.e_tourist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that shows the location hierarchy as nested checkboxes. JSON replies arrive through
 * getResult and position fixes arrive through onLocationChanged; the chosen places are handed to
 * the application object in onPause.
 */
public class PlacePickerActivity extends Activity implements CallBack,
		LocationListener {
	LocationManager locationManager;
	/**
	 * Set when currentLocation finds no last known fix, so that the next update in
	 * onLocationChanged sends the "current" request instead.
	 */
	boolean waitForLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Support.setLocale(this);
		this.setContentView(R.layout.place_loading);

		// locationing
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		// Zero minimum time and distance asks for every network fix; onLocationChanged removes the
		// listener after the first one.
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 0, 0, this);
		StorageApplication s = (StorageApplication) getApplicationContext();
		// The hierarchy reply is cached on the application object, so a later visit renders it
		// through getResult without fetching again.
		if (s.locations == null) {
			JSON j = new JSON(this);
			// A language of -1 means the request is sent without a language parameter.
			if (s.language != -1) {
				j.fetch("hiarchy", "getLocations?language=" + s.language);
			} else {
				j.fetch("hiarchy", "getLocations");
			}
		} else {
			getResult("hiarchy", s.locations);
		}
	}

	/**
	 * Uses the last known network fix to ask the server which place it lies in; the reply is
	 * handled by getResult under "current". With no fix yet, the request is deferred to
	 * onLocationChanged.
	 */
	public void currentLocation(View v) {
		Location current = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (current != null) {
			// Concatenating with an empty string turns each coordinate into text, so 46.05 becomes
			// "46.05" in the query.
			String lng = current.getLongitude() + "";
			String lat = current.getLatitude() + "";
			JSON j = new JSON(this);
			Toast.makeText(getApplicationContext(), getString(R.string.ni_polozaja),
					Toast.LENGTH_SHORT).show();
			j.fetch("current", "getLocation?lat=" + lat + "&lng=" + lng);
		} else {
			waitForLocation = true;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without a first fix the updates are still on; they end with the screen.
		locationManager.removeUpdates(this);
	}

	/**
	 * Copies every checked entry of s.selected into two parallel arrays, names and ids, in the
	 * same keySet order; when nothing is checked, both are set to null.
	 */
	@Override
	public void onPause() {
		super.onPause();
		StorageApplication s = (StorageApplication) getApplicationContext();
		ArrayList<String> candidates = new ArrayList<String>();
		ArrayList<Integer> candidatesId = new ArrayList<Integer>();
		for (int key : s.selected.keySet()) {
			if (s.selected.get(key).selected) {
				candidates.add(s.selected.get(key).name);
				candidatesId.add(key);
			}
		}
		if (candidates.size() > 0) {
			s.chosenNames = candidates.toArray(new String[candidates.size()]);
			s.chosenId = candidatesId.toArray(new Integer[candidatesId.size()]);
		} else {
			s.chosenNames = null;
			s.chosenId = null;
		}

	}

	/**
	 * Builds one row per place and recurses into sublocations, passing the row's checkbox as
	 * parent. It returns this layer's checkboxes so the caller can store them as that parent's
	 * sons. A true selected forces the whole subtree to be checked. The container l must already
	 * carry an Integer R.id.parent tag, because the counts are added onto it.
	 */
	CheckBox[] display(JSONArray locations, LinearLayout l, CheckBox parent,
			boolean selected) throws JSONException {
		StorageApplication s = (StorageApplication) getApplicationContext();
		float scale = getResources().getDisplayMetrics().density;
		CheckBox[] thisLayer = null;
		if (locations.length() != 0) {
			thisLayer = new CheckBox[locations.length()];
		}
		for (int i = 0; i < locations.length(); i++) {
			JSONObject place = locations.getJSONObject(i);
			String area = place.getString("locationName");
			int id = place.getInt("locationId");
			JSONArray sublocations = place.getJSONArray("subLocations");
			RelativeLayout row = (RelativeLayout) getLayoutInflater().inflate(
					R.layout.place_picker_child, null);
			((TextView) row.findViewById(R.id.placeholder)).setText(area);
			TextView text = (TextView) row.findViewById(R.id.lokacija);
			text.setText(area);
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.bigger));
			CheckBox c = (CheckBox) row.findViewById(R.id.checkBox);
			LinearLayout lin = new LinearLayout(this);
			// Indents each child level by 20 density-independent pixels, so a density of 2.0 gives
			// 40 px.
			lin.setPadding((int) (20 * scale), 0, 0, 0);
			lin.setOrientation(LinearLayout.VERTICAL);
			row.setTag(R.id.container, lin);

			ImageView arrow = (ImageView) row.findViewById(R.id.arrow);
			l.addView(row);
			l.addView(Support.getLine(this, Color.WHITE));
			l.addView(lin);

			// Only rows that have sublocations keep the arrow; clicking the row toggles the child
			// container through expand, which reads the arrow's container tag.
			if (sublocations.length() != 0) {
				arrow.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.right_arrow));
				arrow.setTag(R.id.container, lin);
				row.setTag(R.id.arrow, arrow);
				row.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ImageView b = (ImageView) v.getTag(R.id.arrow);
						expand(b);
					}
				});

			} else {
				((RelativeLayout) row.findViewById(R.id.ime_container))
						.removeView(arrow);
			}
			c.setTag(R.id.parent, parent);
			c.setTag(R.id.name, area);
			c.setTag(R.id.placeId, id);
			c.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					StorageApplication s = (StorageApplication) getApplicationContext();
					CheckBox c = (CheckBox) v;
					int key = (Integer) c.getTag(R.id.placeId);
					String areaName = (String) c.getTag(R.id.name);

					// Unchecking flips a box to checked and performClick toggles it back, which
					// reruns this listener on that box. Parents get turnOffP so they go on upward
					// without unchecking their other sons. Sons get turnOff so they go on downward
					// without touching the parent again. The result is that all ancestors and all
					// descendants end up unchecked.
					if (!c.isChecked()) {
						boolean turn = (Boolean) v.getTag(R.id.turnOff);
						boolean turnP = (Boolean) v.getTag(R.id.turnOffP);
						if (!turn) {
							final CheckBox pare = (CheckBox) c
									.getTag(R.id.parent);
							if (pare != null) {
								pare.setTag(R.id.turnOffP, true);
								// Sound is muted so the programmatic clicks are silent.
								pare.setSoundEffectsEnabled(false);
								pare.setChecked(true);
								pare.performClick();
								pare.setSoundEffectsEnabled(true);
							}
						}
						if (!turnP) {
							CheckBox[] sons = (CheckBox[]) c.getTag(R.id.sons);
							if (sons != null) {
								for (int i = 0; i < sons.length; i++) {
									final CheckBox cx = sons[i];
									cx.setTag(R.id.turnOff, true);
									cx.setSoundEffectsEnabled(false);
									cx.setChecked(true);
									cx.performClick();
									cx.setSoundEffectsEnabled(true);
								}
							}
						}
						// Both flags are cleared so the next real click on this box cascades in
						// both directions again.
						v.setTag(R.id.turnOffP, false);
						v.setTag(R.id.turnOff, false);
					} else {
						// Checking walks the children: each is set unchecked and then clicked, so
						// the whole subtree becomes checked and each child is recorded by its own
						// listener.
						CheckBox[] sons = (CheckBox[]) c.getTag(R.id.sons);
						if (sons != null) {
							for (int i = 0; i < sons.length; i++) {
								final CheckBox cx = sons[i];
								cx.setSoundEffectsEnabled(false);
								cx.setChecked(false);
								cx.performClick();
								cx.setSoundEffectsEnabled(true);
							}
						}
					}
					// Records the final state under the place id after any cascade, replacing the
					// earlier entry.
					s.selected.put(key, new Place(c.isChecked(), areaName));
				}
			});
			// Restores the stored state. Unseen ids are added as unchecked, so every displayed
			// place has an entry for onPause and for the "current" reply.
			if (s.selected.containsKey(id)) {
				c.setChecked(s.selected.get(id).selected);
				if (c.isChecked())
					lin.setTag(R.id.parent, 1);
				else
					lin.setTag(R.id.parent, 0);
			} else {
				c.setChecked(false);
				s.selected.put(id, new Place(false, area));
				lin.setTag(R.id.parent, 0);
			}
			// A checked parent overrides the stored state, so its children are shown and stored as
			// checked.
			if (selected) {
				c.setChecked(true);
				s.selected.put(id, new Place(true, area));
				lin.setTag(R.id.parent, 1);
			}

			// When the array is empty the loop never runs and null is returned, which leaf
			// checkboxes store as sons and the listener tests for.
			thisLayer[i] = c;
			CheckBox[] prevLayer = display(sublocations, lin, c,
					c.isChecked());
			// lin's count starts at 1 or 0 for this row and gains its children's counts during the
			// recursion, and that total is added to l. For an unchecked row with one checked
			// grandchild, the child's lin reaches 1, so this row's lin reaches 1 and is shown.
			l.setTag(R.id.parent, (Integer) lin.getTag(R.id.parent) + (Integer) l.getTag(R.id.parent));
			c.setTag(R.id.sons, prevLayer);
			// The listener unboxes these flags, so they must be set before any click.
			c.setTag(R.id.turnOff, false);
			c.setTag(R.id.turnOffP, false);

			// The children stay hidden only when neither this row nor any descendant is checked.
			if ((Integer) lin.getTag(R.id.parent) == 0) {
				lin.setVisibility(LinearLayout.GONE);
				arrow.setBackgroundDrawable(arrow
						.getContext()
						.getResources()
						.getDrawable(R.drawable.right_arrow));
			} else {
				lin.setVisibility(LinearLayout.VISIBLE);
				arrow.setBackgroundDrawable(arrow
						.getContext()
						.getResources()
						.getDrawable(R.drawable.down_arrow));
			}
		}
		return thisLayer;
	}

	/**
	 * Callback for the JSON fetches, keyed by the request name. A null places means the request
	 * failed.
	 */
	@Override
	public void getResult(String name, JSONObject places) {
		StorageApplication s = (StorageApplication) getApplicationContext();
		if (name == "hiarchy") {
			if (places == null) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.napaka_streznik),
						Toast.LENGTH_SHORT).show();
				// Without the hierarchy there is nothing to pick, so the screen closes.
				finish();
			} else {
				// Replaces the loading layout with the picker before the container is looked up.
				this.setContentView(R.layout.place_picker);
				try {
					JSONArray locations = places.getJSONArray("data");
					s.locations = places;
					LinearLayout r = (LinearLayout) findViewById(R.id.place_relative);
					r.removeAllViews();
					// The root counter is reset to 0 because display adds onto it.
					r.setTag(R.id.parent, 0);
					display(locations, r, null, false);
				} catch (JSONException e) {
				}
			}
		}
		if (name == "current") {
			if (places == null) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.napaka_streznik),
						Toast.LENGTH_SHORT).show();
			} else {
				// update s and redraw
				try {
					// Every place is cleared first (once the reply holds an id) so only the id
					// returned by the server stays selected. The tree is then rebuilt from the
					// cached s.locations so the boxes match.
					int id = places.getInt("data");
					Set<Integer> keys = s.selected.keySet();
					for (Integer i : keys) {
						s.selected.get(i).selected = false;
					}
					// The id must already be a key in s.selected, which display fills for every
					// shown place.
					s.selected.get(id).selected = true;
					LinearLayout r = (LinearLayout) findViewById(R.id.place_relative);
					r.removeAllViews();
					JSONArray locations = s.locations.getJSONArray("data");
					r.setTag(R.id.parent, 0);
					display(locations, r, null, false);
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.napaka_streznik),
							Toast.LENGTH_SHORT).show();
				}

			}
		}
	}

	/**
	 * Toggles the child container stored on the arrow: a right arrow marks it collapsed and a down
	 * arrow marks it expanded.
	 */
	public void expand(View v) {
		LinearLayout r = (LinearLayout) v.getTag(R.id.container);
		if (r.getVisibility() != LinearLayout.VISIBLE) {
			r.setVisibility(LinearLayout.VISIBLE);
			v.setBackgroundDrawable(v.getContext()
					.getResources()
					.getDrawable(R.drawable.down_arrow));
		} else {
			r.setVisibility(LinearLayout.GONE);
			v.setBackgroundDrawable(v.getContext()
					.getResources()
					.getDrawable(R.drawable.right_arrow));

		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only a fix that arrives while a request is deferred is sent; the listener is removed
		// after any fix.
		if (waitForLocation) {
			String lng = location.getLongitude() + "";
			String lat = location.getLatitude() + "";
			JSON j = new JSON(this);
			j.fetch("current", "getLocation?lat=" + lat + "&lng=" + lng);
			waitForLocation = false;
		}
		locationManager.removeUpdates(this);

	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Selection state and display name for one place id, stored in s.selected.
	 */
	class Place {
		boolean selected;
		String name;

		Place(boolean selected, String name) {
			this.selected = selected;
			this.name = name;
		}

		@Override
		public String toString() {
			// A place named Ljubljana that is checked gives "Ljubljana-true".
			return name + "-" + selected;
		}
	}

}
