/*
 * Drives the plan editor from end to end. A one-day program is planned through the plan screen,
 * and the editor is opened from it. Rows are then changed through their buttons, and the outcome
 * is checked in the editor's rows, the program's rows and the plan the Backend returns.
 */
package com.valmevex.e_tourist;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

public class EditPlanTest extends AppTest {
	/**
	 * The first day's rows as drawn; Ljubljana Castle's two sub-POIs follow it, so the top-level
	 * order is Velika planina, Ljubljana Castle, Triple Bridge.
	 */
	static final List<String> ALL = Arrays.asList("Velika planina", "Ljubljana Castle", "Outlook Tower", "Chapel of St George", "Triple Bridge");

	/** The rows' names (R.id.ime), sub-POIs included, in screen order. */
	static List<String> names(View v, List<String> out) {
		// Matching on the view id collects each row's name, sub-rows included, and skips the day
		// labels, which have no id.
		if (v.getId() == R.id.ime)
			out.add(((TextView) v).getText().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			names(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	static List<String> names(Activity a) {
		return names(a.getWindow().getDecorView(), new ArrayList<String>());
	}

	/** Clicks gor, dol or odstrani on the sight's row. */
	static void click(Activity a, String name, int button) {
		((View) find(a.getWindow().getDecorView(), name).getParent()).findViewById(button).performClick();
	}

	/** The first day's POI ids. */
	static String ids(JSONObject plan) throws Exception {
		JSONArray a = plan.getJSONObject("data").getJSONArray("days").getJSONObject(0).getJSONArray("POIs");
		String r = "";
		// Joins the ids the way the editor's save does, for example "4,1,2".
		for (int i = 0; i < a.length(); i++)
			r += (i > 0 ? "," : "") + a.getJSONObject(i).getInt("POIid");
		return r;
	}

	/** The program comes to the front again once the editor has finished. */
	static void back(Activity p) {
		// Pausing and then resuming the program runs its onResume, where the changed plan is
		// picked up.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(p);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(p);
	}

	/** Remove a sight, move another up, save: the program and the backend have the new order. */
	@Test
	public void editAndSave() throws Exception {
		ProgramActivity p = program(2);
		tap(p, R.string.uredi);
		EditPlanActivity e = follow(p, EditPlanActivity.class);
		assertEquals(ALL, names(e));
		click(e, "Velika planina", R.id.odstrani);
		// After the removal Triple Bridge is second, so one step up makes it first.
		click(e, "Triple Bridge", R.id.gor);
		tap(e, R.string.shrani);
		until(e::isFinishing);
		back(p);
		assertEquals(Arrays.asList("Triple Bridge", "Ljubljana Castle", "Outlook Tower", "Chapel of St George"), names(p));
		// From 4,1,2, removing 4 and moving 2 up leaves "2,1" stored on the Backend.
		assertEquals("2,1", ids(post("getTripPlan", "tripPlan", "" + p.tripId, "language", "2")));
	}

	/** Moves past the day's edges change nothing; a removed sight takes its sub-POIs; back without saving keeps the program. */
	@Test
	public void edgesSubsAndBack() throws Exception {
		ProgramActivity p = program(2);
		tap(p, R.string.uredi);
		EditPlanActivity e = follow(p, EditPlanActivity.class);
		// The first row moved up and the last row moved down both reach the day's edges and leave
		// the order unchanged.
		click(e, "Velika planina", R.id.gor);
		click(e, "Triple Bridge", R.id.dol);
		assertEquals(ALL, names(e));
		click(e, "Ljubljana Castle", R.id.odstrani);
		assertEquals(Arrays.asList("Velika planina", "Triple Bridge"), names(e));
		e.onBackPressed();
		assertTrue(e.isFinishing());
		back(p);
		// currentPlan keeps the day as planned, while editPlan still holds the unsaved removal
		// after back.
		assertEquals("4,1,2", ids(s.currentPlan));
		assertEquals("4,2", ids(s.editPlan));
		assertEquals(ALL, names(p));
		tap(p, R.string.uredi);
		assertEquals(ALL, names(follow(p, EditPlanActivity.class)));
	}
}
