/*
 * Checks PlanActivity's defaults and its editing dialogs. t() formats an hour and minute in the
 * locale's short time format, matching what the fields display, and ok() confirms a dialog and
 * idles so its listener runs. The loop rebuilds the screen if the hour changes during setup, so
 * every default is compared against one consistent hour.
 */
package com.valmevex.e_tourist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

public class PlanTest extends AppTest {
	static final DateFormat T = DateFormat.getTimeInstance(DateFormat.SHORT);

	static String t(int h, int m) {
		// Keeps today's date and sets only the hour and minute, since the short format shows
		// nothing finer.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m);
		return T.format(c.getTime());
	}

	static int hour() {
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void ok(Dialog d) {
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Defaults, the duration rule, the dialogs (also on text that doesn't parse), transport,
	 * purposes, lunch and no place.
	 */
	@Test
	public void plan() throws Exception {
		s.user = "1";
		s.zacetekDneva = t(0, 0);
		PlanActivity p;
		int h;
		String day;
		// Retries when the clock passes an hour boundary between reading h and building the
		// screen.
		do {
			h = hour();
			day = DateFormat.getDateInstance().format(new Date());
			s.konecDneva = t(Math.min(h + 3, 23), 0);
			p = Robolectric.buildActivity(PlanActivity.class).setup().get();
		} while (h != hour());
		until(() -> !s.selectedPurpose.isEmpty());
		assertEquals(day, text(p, R.id.datum1));
		Calendar c = Calendar.getInstance();
		c.setTime(T.parse(text(p, R.id.cas)));
		assertEquals(h, c.get(Calendar.HOUR_OF_DAY));
		// The end of day is h+3 capped at 23, so h=10 expects 3 hours; at h=23 the span is 0 and
		// the screen is expected to show 8.
		assertEquals("0 days, " + (h < 23 ? Math.min(h + 3, 23) - h : 8) + " hours", text(p, R.id.trajanjeValue));
		assertEquals(t(13, 0), text(p, R.id.kosiloValue));
		assertEquals("Culture, Sightseeing, Nature, Recreation", text(p, R.id.namenValue));
		assertEquals("Car", text(p, R.id.prevozValue));

		AlertDialog d = (AlertDialog) click((View) p.findViewById(R.id.prevozValue).getParent());
		assertEquals("Choose transport", shadowOf(d).getTitle());
		shadowOf(d).clickOnItem(1);
		assertEquals("On foot", text(p, R.id.prevozValue));
		assertEquals(1, s.selectedTransport.size());
		assertEquals(1, s.selectedTransport.get(0).id);
		d = (AlertDialog) click((View) p.findViewById(R.id.namenValue).getParent());
		assertEquals("Choose purpose", shadowOf(d).getTitle());
		d.dismiss();

		TimePickerDialog td = (TimePickerDialog) click(p.findViewById(R.id.cas));
		td.updateTime(10, 30);
		ok(td);
		assertEquals(t(10, 30), text(p, R.id.cas));
		DatePickerDialog dd = (DatePickerDialog) click(p.findViewById(R.id.datum1));
		// Month 0 is January in both DatePickerDialog and Calendar.
		dd.updateDate(2030, 0, 15);
		ok(dd);
		c.set(2030, 0, 15);
		assertEquals(DateFormat.getDateInstance().format(c.getTime()), text(p, R.id.datum1));
		// Unparseable text in the time and date fields must still open a dialog; a null return
		// would throw on dismiss.
		for (int id : new int[] { R.id.cas, R.id.datum1 }) {
			((TextView) p.findViewById(id)).setText("soon");
			click(p.findViewById(id)).dismiss();
		}
		td = (TimePickerDialog) click((View) p.findViewById(R.id.trajanjeValue).getParent());
		// The picker's hour is read as days and its minute as hours, so 1:30 is expected as 1 day
		// and 23 hours.
		td.updateTime(1, 30);
		ok(td);
		assertEquals("1 days, 23 hours", text(p, R.id.trajanjeValue));
		assertEquals(23, p.numHours);
		td = (TimePickerDialog) click((View) p.findViewById(R.id.kosiloValue).getParent());
		td.updateTime(12, 15);
		ok(td);
		assertEquals(t(12, 15), text(p, R.id.kosiloValue));

		View lunch = p.findViewById(R.id.kosiloCheck);
		// Unchecking lunch disables its row and greys the label, and checking it again re-enables
		// the row.
		lunch.performClick();
		assertFalse(((View) lunch.getParent()).isEnabled());
		assertEquals(p.getResources().getColor(android.R.color.tertiary_text_dark), ((TextView) p.findViewById(R.id.kosilo)).getCurrentTextColor());
		lunch.performClick();
		assertTrue(((View) lunch.getParent()).isEnabled());

		// With no place chosen, poglej_program shows no_place and starts nothing.
		tap(p, R.string.poglej_program);
		assertEquals(p.getString(R.string.no_place), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(p).getNextStartedActivity());
	}
}
