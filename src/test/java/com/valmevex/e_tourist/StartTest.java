/*
 * Drives the start screen through Robolectric in three cases: a guest, a user set before the
 * activity is created, and a login through the web page. The helpers build StartActivity from the
 * real launch intent, check which activity a button tap started, and read the profile button's
 * label to tell the guest state from the logged-in state. The logged-in case swaps in a paused
 * executor, so its background fetches can be counted and run at a chosen moment.
 */
package com.valmevex.e_tourist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class StartTest extends AppTest {
	StartActivity start() {
		Intent l = s.getPackageManager().getLaunchIntentForPackage(s.getPackageName());
		// Fails as soon as the manifest's launcher stops being StartActivity, so the tests never
		// quietly build a different entry screen.
		assertEquals(StartActivity.class.getName(), l.getComponent().getClassName());
		return Robolectric.buildActivity(StartActivity.class, l).setup().get();
	}

	static void opens(Activity a, int text, Class<?> c) {
		tap(a, text);
		// getNextStartedActivity takes the oldest recorded start off the shadow's queue, so checks
		// must follow the taps in order. If the tap started nothing it returns null, and
		// getComponent throws.
		assertEquals(c.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	static String text(Activity a) {
		// The same button shows the login label for a guest and the edit-profile label once logged
		// in, so its text tells the two states apart.
		return ((Button) a.findViewById(R.id.button_edit_profile)).getText().toString();
	}

	/** Guest: login button, no current-plan button, info dialog, buttons open their screens. */
	@Test
	public void guest() {
		StartActivity a = start();
		assertEquals(a.getString(R.string.prijava), text(a));
		assertEquals(View.GONE, a.findViewById(R.id.button_curent_plan).getVisibility());
		tap(a, R.string.o_aplikaciji);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		opens(a, R.string.nacrtuj, PlanActivity.class);
		opens(a, R.string.nastavitve, SettingsActivity.class);
	}

	/** Logged in: profile and settings fetched once, layout in the user's language. */
	@Test
	public void loggedIn() throws Exception {
		// Background tasks go to a paused executor, so none of them runs until runAll, and
		// runAll's return value counts how many were queued.
		PausedExecutorService ex = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(ex);
		s.user = "1";
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
		StartActivity a = c.get();
		// Right after setup the current-plan button is not in the layout yet; it appears only
		// after the queued tasks have run.
		assertNull(a.findViewById(R.id.button_curent_plan));
		assertTrue(s.loaded);
		// Exactly two queued tasks; any other count means the screen fetched more or less than the
		// profile and settings.
		assertEquals(2, ex.runAll());
		until(() -> a.findViewById(R.id.button_curent_plan) != null && "sl".equals(s.languageCode));
		assertEquals("sl", a.getResources().getConfiguration().locale.getLanguage());
		assertEquals(a.getString(R.string.uredi_profil), text(a));
		assertEquals("Ana Novak", s.name);
		// The expected value is 08:00 in the default locale's short time style, so the check holds
		// whatever locale the JVM runs in.
		assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(new SimpleDateFormat("HH:mm").parse("08:00")), s.zacetekDneva);
		// A pause and resume must queue no new task: runAll returning 0 shows nothing is fetched
		// again on resume.
		c.pause().resume();
		assertEquals(0, ex.runAll());
		opens(a, R.string.shranjeni_ogledi, SavedTrips.class);
	}

	/** The login page; a wrong password keeps it open, a good one stores the user and closes it. */
	@Test
	public void logIn() throws Exception {
		StartActivity a = start();
		tap(a, R.string.prijava);
		LoginUser l = follow(a, LoginUser.class);
		WebView w = (WebView) l.findViewById(R.id.web_login);
		assertEquals(s.address + "api/loginUser", shadowOf(w).getLastLoadedUrl());
		// The shadow WebView loads no page, so the client's page-finished callback is invoked by
		// hand with the URL that login returns.
		shadowOf(w).getWebViewClient().onPageFinished(w, login("bad"));
		assertNull(s.user);
		assertFalse(l.isFinishing());
		// social is set to true first, so the successful login can be seen to reset it to false.
		s.social = true;
		shadowOf(w).getWebViewClient().onPageFinished(w, login("ana123"));
		assertEquals("1", s.user);
		assertFalse(s.social);
		assertTrue(l.isFinishing());
	}
}
