/*
 * Creates trip 2's plan, names it and gives it a future start through the backend, then checks
 * that SavedTrips lists it. A tap opens the trip as saved in ProgramActivity, with the time shown
 * only on the first sight. Delete asks for confirmation, removes the trip in the backend and
 * refreshes the now empty list with a ni_ogledov toast.
 */
package com.valmevex.e_tourist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SavedTripsTest extends AppTest {
	/** The user's saved trips; a tap opens one in the program, delete asks, removes and refreshes. */
	@Test
	public void listsOpensAndDeletes() throws Exception {
		String id = "" + program(2).tripId;
		s.user = "1";
		post("nameTripPlan", "user", "1", "tripPlan", id, "tripName", "Castle walk");
		// With a set start, the opened program shows a clock on Ljubljana Castle but not on Triple
		// Bridge.
		post("updateTripStart", "tripPlan", id, "start", "2030-06-01 17:00");
		SavedTrips st = Robolectric.buildActivity(SavedTrips.class).setup().get();
		// The list loads asynchronously.
		until(() -> find(st.getWindow().getDecorView(), "Castle walk") != null);
		View name = find(st.getWindow().getDecorView(), "Castle walk");
		((View) name.getParent()).performClick();
		ProgramActivity p = follow(st, ProgramActivity.class);
		until(() -> p.findViewById(R.id.scroller_inside) != null);
		assertEquals("Castle walk", p.getTitle().toString());
		assertTrue(s.savedTrip);
		assertEquals(View.VISIBLE, ProgramTest.row(p, "Ljubljana Castle").findViewById(R.id.clock).getVisibility());
		assertEquals(View.GONE, ProgramTest.row(p, "Triple Bridge").findViewById(R.id.clock).getVisibility());
		((View) name.getParent().getParent()).findViewById(R.id.deleteTrip).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(st.getString(R.string.izbrisiOgled), shadowOf(d).getMessage());
		ProgramTest.ok(d);
		// Waits for the rebuilt list without the trip before checking the backend.
		until(() -> st.findViewById(R.id.innerUredi) != null && find(st.getWindow().getDecorView(), "Castle walk") == null);
		assertEquals(0, post("getTripPlans", "user", "1").getJSONArray("data").length());
		assertEquals(st.getString(R.string.ni_ogledov), ShadowToast.getTextOfLatestToast());
	}
}
