/*
 * Base for the Robolectric tests. Before each test it starts a Backend and points
 * StorageApplication's address and routeAddress at it. until pumps the main looper so callbacks
 * posted by background fetches run; follow, tap, click and find move between screens and views
 * like a user; program walks the plan screen through to a program. login and post reach the
 * Backend over plain HTTP, outside the app.
 */
package com.valmevex.e_tourist;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import backend.Backend;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Points the app at a fresh backend stand-in for each test and waits for its replies. An earlier
 * test's stand-in keeps serving, so a request of that test still in flight is answered.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Static so that the static login and post helpers reach the current test's Backend.
	 */
	static Backend backend;
	StorageApplication s;

	@Before
	public void pointAtStandIn() {
		backend = Backend.start();
		s = (StorageApplication) RuntimeEnvironment.getApplication();
		// Both addresses are set before any activity is built, so every fetch in the test goes to
		// this Backend.
		s.address = backend.address();
		s.routeAddress = backend.routeAddress();
	}

	/** Runs the main looper until the condition holds, as the device would while replies arrive. */
	static void until(BooleanSupplier condition) {
		// A 20 s limit fails the test instead of letting it hang when a reply never comes.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			// Idling runs whatever background threads have posted to the main thread; the short
			// sleep gives those threads time to finish.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// A last idle runs whatever the final change posted, so the caller sees its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that from started last, as the system would. */
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		// getNextStartedActivity consumes the intent, so each started activity is followed only
		// once.
		Intent i = shadowOf(from).getNextStartedActivity();
		if (i == null || !i.getComponent().getClassName().equals(type.getName()))
			fail("expected " + type.getSimpleName() + ", got " + i);
		// setup runs create, start and resume, as the system does when the activity is shown.
		return Robolectric.buildActivity(type, i).setup().get();
	}

	/** Taps the view that shows the given text, as a user would. */
	static void tap(Activity a, int text) {
		// Only shown TextViews with exactly that text match, so a hidden view with the same label
		// is passed over.
		View v = find(a.getWindow().getDecorView(), a.getString(text));
		if (v == null)
			fail("no view shows " + a.getString(text));
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a view, or the row holding it, and returns the dialog that opens. */
	static Dialog click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog of the test; if the click opened none, this is an earlier dialog or
		// null.
		return ShadowDialog.getLatestDialog();
	}

	static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown())
			return v;
		// Depth-first with children in order, so the first match in layout order wins.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Plans a trip on the plan screen (today from 9:00, 8 hours, the places given as the place
	 * picker leaves them) and opens its program from the view-program button.
	 */
	ProgramActivity program(Integer... places) {
		PlanActivity plan = Robolectric.buildActivity(PlanActivity.class).setup().get();
		until(() -> !s.selectedPurpose.isEmpty());
		s.chosenId = places;
		// The time goes in in the short time format, the one TimeDialog writes, so the screen
		// reads it as 9:00.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 9);
		c.set(Calendar.MINUTE, 0);
		((TextView) plan.findViewById(R.id.cas)).setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(c.getTime()));
		plan.numDays = 0;
		plan.numHours = 8;
		tap(plan, R.string.poglej_program);
		ProgramActivity p = follow(plan, ProgramActivity.class);
		// The program counts as ready once its scroller_inside view exists.
		until(() -> p.findViewById(R.id.scroller_inside) != null);
		return p;
	}

	/**
	 * Does the browser's part of a login: posts ana's password to the stand-in's login form, keeps
	 * its cookies in CookieManager and returns the URL the browser ends on.
	 */
	static String login(String password) {
		try {
			String url = backend.address() + "api/loginUser";
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Redirects are not followed, so the Location header, where a browser would go next,
			// can be returned.
			c.setInstanceFollowRedirects(false);
			c.setDoOutput(true);
			try (OutputStream o = c.getOutputStream()) {
				o.write(("username=ana&password=" + password).getBytes("UTF-8"));
			}
			c.getResponseCode();
			// Header index 0 is the status line, so the scan starts at 1 and stops at the first
			// missing field; only the name=value part before the first semicolon of each cookie is
			// stored.
			for (int i = 1; c.getHeaderField(i) != null; i++)
				if ("set-cookie".equalsIgnoreCase(c.getHeaderFieldKey(i)))
					CookieManager.getInstance().setCookie(url, c.getHeaderField(i).split(";")[0]);
			return c.getHeaderField("Location") == null ? url : c.getHeaderField("Location");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Calls the stand-in directly, as another device would: a form POST to api/command. */
	static JSONObject post(String command, String... pairs) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(backend.address() + "api/" + command).openConnection();
		StringBuilder body = new StringBuilder();
		// Keys go as given and values URL-encoded: ("tripPlan", "12", "language", "2") gives
		// tripPlan=12&language=2.
		for (int i = 0; i < pairs.length; i += 2)
			body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		// Any status other than 200 gives null instead of a body.
		if (c.getResponseCode() != 200)
			return null;
		try (InputStream in = c.getInputStream(); Scanner sc = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes next() return the whole body at once.
			return new JSONObject(sc.useDelimiter("\\A").next());
		}
	}
}
