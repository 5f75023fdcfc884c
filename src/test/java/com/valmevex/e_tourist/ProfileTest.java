/*
 * Walks from StartActivity into Profile, edits fields and checks what the backend then holds.
 * edit() and password() open a dialog from a row, fill it, confirm and idle, returning the field
 * text or the latest toast. stored() reads the profile through getProfile and wraps checked
 * exceptions so it can run inside until conditions. Pausing the controller posts the edits and the
 * odjava button logs off.
 */
package com.valmevex.e_tourist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTest {
	/**
	 * Lists, field dialogs with placeholders, a time that doesn't parse, gender, password
	 * rules and login, post on pause, log off.
	 */
	@Test
	public void profile() throws Exception {
		s.user = "1";
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Settings and the user's name load asynchronously before the profile is opened.
		until(() -> start.settingsLoaded && s.name.length() > 0);
		// Set with a dot, this end time must still open a time picker and be stored as 19:00 after
		// the pause.
		s.konecDneva = "19.00";
		tap(start, R.string.uredi_profil);
		Intent i = shadowOf(start).getNextStartedActivity();
		assertEquals(Profile.class.getName(), i.getComponent().getClassName());
		ActivityController<Profile> c = Robolectric.buildActivity(Profile.class, i).setup();
		Profile p = c.get();
		// The country and education lists fill asynchronously.
		until(() -> text(p, R.id.drzavaValue).length() > 0 && text(p, R.id.izobrazbaValue).length() > 0);
		assertEquals("Slovenija", text(p, R.id.drzavaValue));
		assertEquals("Univerza", text(p, R.id.izobrazbaValue));
		assertEquals("Ana Novak", text(p, R.id.prikaznoValue));
		Dialog t = click((View) p.findViewById(R.id.konecValue).getParent());
		assertTrue(t instanceof TimePickerDialog);
		t.dismiss();
		// Empty, mismatched and matching passwords each yield their own toast.
		assertEquals(p.getString(R.string.vnesi_geslo), password(p, "", ""));
		assertEquals(p.getString(R.string.geslo_neujema), password(p, "novo1", "novo2"));
		assertEquals(p.getString(R.string.geslo_spremenjeno), password(p, "novo1", "novo1"));
		// The new password must reach the logged-in address and set a user=1 cookie, while the old
		// password stays on loginUser.
		until(() -> login("novo1").endsWith("api/loginUser/logged-in"));
		assertTrue(CookieManager.getInstance().getCookie(s.address).contains("user=1"));
		assertEquals(s.address + "api/loginUser", login("ana123"));
		// Emptying a field leaves its placeholder text, and the emptied age is later stored as 0.
		assertEquals(p.getString(R.string.izberi_ime), edit(p, R.id.prikaznoValue, ""));
		assertEquals(p.getString(R.string.izberi_starost), edit(p, R.id.starostValue, ""));
		edit(p, R.id.prikaznoValue, "Ana K");
		edit(p, R.id.addressValue, "Kranj");
		// Radio button r0 is stored as gender 0.
		p.findViewById(R.id.r0).performClick();
		c.pause();
		// The pause posts asynchronously, so the test waits for the new display name.
		until(() -> "Ana K".equals(stored().optString("displayName")));
		JSONObject o = stored();
		assertEquals("Kranj", o.getString("residencePlace"));
		assertEquals(0, o.getInt("gender"));
		assertEquals(0, o.getInt("age"));
		assertEquals("19:00", o.getString("dayEnd"));
		tap(p, R.string.odjava);
		assertNull(s.user);
		assertTrue(p.isFinishing());
	}

	static String text(Profile p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	/** Taps the field's row, enters the value, confirms; returns what the field then shows. */
	static String edit(Profile p, int id, String value) {
		((View) p.findViewById(id).getParent()).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.valueField)).setText(value);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return text(p, id);
	}

	/**
	 * Returns the latest toast, which is how the screen reports the outcome of a password change.
	 */
	static String password(Profile p, String a, String b) {
		p.findViewById(R.id.passwordContainer).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.passwordEdit)).setText(a);
		((EditText) d.findViewById(R.id.passwordEdit2)).setText(b);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	static JSONObject stored() {
		try {
			return post("getProfile", "user", "1").getJSONObject("data");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
