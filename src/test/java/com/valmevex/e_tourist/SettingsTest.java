/*
 * Opens SettingsActivity from StartActivity and checks that row clicks, checkboxes and the GPS
 * toggle flip the matching fields. Choosing a language finishes the screen and starts it again in
 * that language. Pausing the new screen posts the settings, which stored() reads back through
 * getSettings.
 */
package com.valmevex.e_tourist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppTest {
	/** Checkboxes, rows and GPS set the stored values; a new language restarts the screen in it; pause posts. */
	@Test
	public void settings() throws Exception {
		s.user = "1";
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		until(() -> start.settingsLoaded);
		tap(start, R.string.nastavitve);
		SettingsActivity a = follow(start, SettingsActivity.class);
		CheckBox speech = a.findViewById(R.id.prenosCheck), near = a.findViewById(R.id.znamenitostiCheck);
		assertTrue(speech.isChecked() && near.isChecked());
		((View) speech.getParent()).performClick();
		assertFalse(s.prenosGovora || speech.isChecked());
		speech.performClick();
		assertTrue(s.prenosGovora);
		((View) near.getParent()).performClick();
		assertFalse(s.prenosZnamenitosti);
		// The GPS toggle is the first child of the container holding the "GPS" label.
		View gps = ((ViewGroup) find(a.getWindow().getDecorView(), "GPS").getParent()).getChildAt(0);
		gps.performClick();
		assertTrue(s.vklopiGPS);
		gps.performClick();
		assertFalse(s.vklopiGPS);
		Spinner sp = a.findViewById(R.id.languageSpinner);
		assertEquals("Slovenščina", sp.getItemAtPosition(0));
		sp.setSelection(a.langNames.indexOf("Deutsch"));
		shadowOf(Looper.getMainLooper()).idle();
		// Selecting Deutsch finishes the screen and sets the code to "de".
		assertTrue(a.isFinishing());
		assertEquals("de", s.languageCode);
		// The restarted screen is built from the intent that finish started, and it must show
		// German text.
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, shadowOf(a).getNextStartedActivity()).setup();
		SettingsActivity b = c.get();
		assertNotNull(find(b.getWindow().getDecorView(), "Sprachdateien herunterladen"));
		assertEquals("Deutsch", ((TextView) b.findViewById(R.id.jeikTextDesc)).getText().toString());
		c.pause();
		// The post after the pause is asynchronous, so the test waits until language 3 is stored.
		until(() -> stored().optInt("language") == 3);
		JSONObject o = stored();
		assertTrue(o.getBoolean("transferSpeechFiles"));
		assertFalse(o.getBoolean("showNearbyPOIs"));
	}

	static JSONObject stored() {
		try {
			return post("getSettings", "user", "1").getJSONObject("data");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
