/*
 * Tests ProgramActivity using trip 2 from program(). showsPlan checks day and sight rows,
 * expanding sub-sights, the description dialog and the confirmation on back. namesTrip covers
 * guest and user saving. The last test covers a failed request and a plan with no sight. row() and
 * ok() are also used by SavedTripsTest.
 */
package com.valmevex.e_tourist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ProgramTest extends AppTest {
	static View row(ProgramActivity p, String name) {
		return (View) find(p.getWindow().getDecorView(), name).getParent().getParent();
	}

	/**
	 * Confirms, idles so the listener runs, and returns the dialog for chaining.
	 */
	static AlertDialog ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	/** Days, POI rows, sub-POIs, description dialog; back on an unsaved plan asks. */
	@Test
	public void showsPlan() {
		ProgramActivity p = program(2);
		assertEquals("Day 1", ((TextView) p.findViewById(R.id.day_name)).getText().toString());
		assertTrue(((TextView) p.findViewById(R.id.day_duration)).getText().toString().endsWith(" 06:20"));
		View c = row(p, "Ljubljana Castle");
		assertEquals("Castle,Museum,Viewpoint,History...", ((TextView) c.findViewById(R.id.POItype)).getText().toString());
		assertEquals(5, ((RatingBar) c.findViewById(R.id.ratingBar)).getRating(), 0);
		assertEquals("02:00", ((TextView) c.findViewById(R.id.duration)).getText().toString());
		assertEquals(View.GONE, c.findViewById(R.id.clock).getVisibility());
		assertEquals(View.GONE, row(p, "Triple Bridge").findViewById(R.id.expand).getVisibility());
		// The sub-sight list is expected two children after its row in mainLinear, so changing the
		// layout order breaks this lookup.
		LinearLayout subs = (LinearLayout) p.mainLinear.getChildAt(p.mainLinear.indexOfChild(c) + 2);
		assertNull(find(subs, "Outlook Tower"));
		c.findViewById(R.id.expand).performClick();
		assertEquals(View.VISIBLE, subs.getVisibility());
		assertNotNull(find(subs, "Chapel of St George"));
		// Tapping the row shows the description as HTML loaded into the dialog's WebView.
		c.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		WebView w = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialogIme);
		String html = shadowOf(w).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("medieval castle") && html.contains("Funicular"));
		// An unsaved plan asks before leaving and finishes only after the positive button.
		p.onBackPressed();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(p.getString(R.string.zapusti_ogled), shadowOf(d).getMessage());
		assertFalse(p.isFinishing());
		ok(d);
		assertTrue(p.isFinishing());
	}

	/** A guest is told to register; a user names the trip, which is then saved and leaves at once. */
	@Test
	public void namesTrip() throws Exception {
		ProgramActivity p = program(2);
		tap(p, R.string.shrani_ogled);
		assertEquals(p.getString(R.string.registracija_ime), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		s.user = "1";
		tap(p, R.string.shrani_ogled);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(" Castle day ");
		ok(d);
		assertEquals("Castle day", p.getTitle().toString());
		assertTrue(s.savedTrip);
		// Saving posts asynchronously, so the test polls getTripPlans for the quoted name.
		until(() -> {
			try {
				return post("getTripPlans", "user", "1").toString().contains("\"Castle day\"");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Once saved, back finishes at once without a dialog.
		p.onBackPressed();
		assertTrue(p.isFinishing());
	}

	/** A failed request closes the program with a message, as does a plan with no sight. */
	@Test
	public void closesOnErrorOrEmptyPlan() {
		// A saved trip with id 999 makes the request fail, and the screen closes with
		// napaka_streznik.
		Intent i = new Intent(s, ProgramActivity.class).putExtra("saved", true).putExtra("id", 999);
		ProgramActivity p = Robolectric.buildActivity(ProgramActivity.class, i).setup().get();
		until(p::isFinishing);
		assertEquals(p.getString(R.string.napaka_streznik), ShadowToast.getTextOfLatestToast());
		// A plan request for place 10 yields no sight, and the screen closes with ni_pogojev.
		i = new Intent(s, ProgramActivity.class).putExtra("date", "x").putExtra("hour", "x").putExtra("ura", "8").putExtra("dan", "0")
				.putExtra("places", new int[] {10}).putExtra("transport", new int[] {0}).putExtra("purpose", new int[] {1});
		ProgramActivity e = Robolectric.buildActivity(ProgramActivity.class, i).setup().get();
		until(e::isFinishing);
		assertEquals(p.getString(R.string.ni_pogojev), ShadowToast.getTextOfLatestToast());
	}
}
