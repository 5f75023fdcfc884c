/*
 * Opens PlacePickerActivity from the plan screen's place row and checks the location tree against
 * the selected flags in s.selected, indexed by place id. It covers expanding and collapsing nodes,
 * cascading checks and unchecks, picking by current location, and handing the choice back to the
 * plan on pause. row() climbs two parents from a label to its row and check() clicks that row's
 * checkbox.
 */
package com.valmevex.e_tourist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PlacePickerTest extends AppTest {
	/**
	 * Assumes every label sits two levels below its row view; a missing name makes find return
	 * null, which throws here.
	 */
	static View row(View d, String name) {
		return (View) find(d, name).getParent().getParent();
	}

	static void check(View d, String name) {
		row(d, name).findViewById(R.id.checkBox).performClick();
	}

	boolean on(int id) {
		return s.selected.get(id).selected;
	}

	/** The location tree, cascading checkboxes, current location, the choice on the plan. */
	@Test
	public void pick() {
		ActivityController<PlanActivity> pc = Robolectric.buildActivity(PlanActivity.class).setup();
		PlanActivity p = pc.get();
		((View) p.findViewById(R.id.krajValue).getParent()).performClick();
		// Pausing the plan first lets the later resume show the choice written by the picker.
		pc.pause();
		PlacePickerActivity pp = follow(p, PlacePickerActivity.class);
		until(() -> pp.findViewById(R.id.place_relative) != null);
		View d = pp.getWindow().getDecorView();
		// Regions stay hidden until Slovenija is expanded, and a second click on Gorenjska
		// collapses it again.
		assertNull(find(d, "Gorenjska"));
		row(d, "Slovenija").performClick();
		row(d, "Gorenjska").performClick();
		assertNotNull(find(d, "Bled"));
		row(d, "Gorenjska").performClick();
		assertNull(find(d, "Bled"));

		check(d, "Gorenjska");
		// Checking Gorenjska selects ids 5, 6 and 7 and leaves the root (1) and other branches (2)
		// unselected.
		assertTrue(on(5) && on(6) && on(7) && !on(1) && !on(2));
		check(d, "Slovenija");
		for (int i = 1; i <= 10; i++)
			assertTrue(on(i));
		row(d, "Gorenjska").performClick();
		// Unchecking Bled (6) also clears its ancestors 5 and 1, while sibling 7 and the other
		// branches 2, 3 and 8 stay selected.
		check(d, "Bled");
		assertFalse(on(6) || on(5) || on(1));
		assertTrue(on(7) && on(2) && on(3) && on(8));
		assertFalse(((CheckBox) row(d, "Slovenija").findViewById(R.id.checkBox)).isChecked());

		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(46.36);
		l.setLongitude(14.09);
		shadowOf(pp.locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
		tap(pp, R.string.trenutna_lokacija);
		// The location lookup is asynchronous, so the test waits until 7 is cleared and then
		// expects only id 6 selected.
		until(() -> !on(7));
		for (int i = 1; i <= 10; i++)
			assertEquals(i == 6, on(i));
		assertTrue(((CheckBox) row(d, "Bled").findViewById(R.id.checkBox)).isChecked());

		// onPause is called directly so chosenNames and chosenId are written before the plan
		// resumes and shows Bled.
		pp.onPause();
		assertArrayEquals(new String[] { "Bled" }, s.chosenNames);
		assertArrayEquals(new Integer[] { 6 }, s.chosenId);
		pc.resume();
		assertEquals("Bled", ((TextView) p.findViewById(R.id.krajValue)).getText().toString());
	}
}
