/*
 * Robolectric tests of the map screen reached from a trip program. open() writes a start in 2000
 * to the backend, taps a program button, follows the started MapActivity and waits for the route.
 * year() then reads the start back from Backend's private trip map, which shows whether that
 * button reported a new start. at() feeds timed network fixes to the LocationManager, so nearby()
 * can move the device past sights and count the dialogs and notifications that follow.
 */
package com.valmevex.e_tourist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import backend.Backend;
import com.google.android.gms.maps.model.LatLng;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNotificationManager;

public class MapTest extends AppTest {
	/**
	 * Expected marker positions and route points in order, where index i pairs with title t[i] in
	 * map(); nearby() reuses entries 1 and 2 as fix positions.
	 */
	static final LatLng[] AT = { new LatLng(46.2946, 14.64), new LatLng(46.049, 14.5083), new LatLng(46.0512, 14.5062) };

	/** The year of the trip's start as the stand-in keeps it (what updateTripStart set last). */
	static int year(int id) throws Exception {
		// Reflection on the private "trips" map and each trip's "start" field: renaming either
		// field fails the test with NoSuchFieldException, and an unknown id makes get return null
		// and throw at the next line.
		Field f = Backend.class.getDeclaredField("trips");
		f.setAccessible(true);
		Object t = ((Map<?, ?>) f.get(backend)).get(id);
		f = t.getClass().getDeclaredField("start");
		f.setAccessible(true);
		return ((LocalDateTime) f.get(t)).getYear();
	}

	/** Sets the start to 2000 as another device would, taps the map button and waits for the route. */
	static MapActivity open(ProgramActivity p, int button) throws Exception {
		// Setting the start to 2000 first means any other year read afterwards proves the tapped
		// button sent its own start.
		post("updateTripStart", "tripPlan", "" + p.tripId, "start", "2000-01-01 07:00");
		tap(p, button);
		MapActivity m = follow(p, MapActivity.class);
		// The route is drawn asynchronously, so markers are only asserted once a polyline exists.
		until(() -> !m.map.getPolylines().isEmpty());
		return m;
	}

	/** A network fix a minute after the last one, as the device would deliver it. */
	void at(double lat, double lng) {
		// Idling a minute first runs pending main-looper work and spaces successive fixes apart,
		// and the fix is stamped after that advance.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) s.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Runs the listener callbacks on the main looper so the caller's assertions see their
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The map button reports the start once and shows the day's markers and route; a marker opens its sight. */
	@Test
	public void map() throws Exception {
		ProgramActivity p = program(2);
		MapActivity m = open(p, R.string.zacni_ogled);
		// zacni_ogled must report a start, replacing 2000.
		assertNotEquals(2000, year(p.tripId));
		String[] t = { "Velika planina", "Ljubljana Castle", "Triple Bridge" };
		assertEquals(3, m.map.getMarkers().size());
		for (int i = 0; i < 3; i++) {
			assertEquals(t[i], m.map.getMarkers().get(i).getTitle());
			assertEquals(AT[i], m.map.getMarkers().get(i).getPosition());
		}
		assertEquals(Arrays.asList(AT), m.map.getPolylines().get(0).getPoints());
		// Marker 1 is Ljubljana Castle, and its info window must start ZnamenitostActivity with id
		// 1.
		m.map.getOnInfoWindowClickListener().onInfoWindowClick(m.map.getMarkers().get(1));
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(ZnamenitostActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("id", 0));
		// The program is paused and resumed between the two map openings.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(p);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(p);
		open(p, R.string.pokazi_zemljevid);
		// pokazi_zemljevid leaves the start untouched, so the year written by open() stays 2000.
		assertEquals(2000, year(p.tripId));
	}

	/** Near an unseen POI: a dialog in front, a notification in the background, once each; nothing far away or with nearby POIs off. */
	@Test
	public void nearby() throws Exception {
		ProgramActivity p = program(2);
		tap(p, R.string.zacni_ogled);
		// The map is built from the intent the tap started, keeping the controller so it can be
		// paused later.
		ActivityController<MapActivity> c = Robolectric.buildActivity(MapActivity.class, shadowOf(p).getNextStartedActivity()).setup();
		// This fix is far from every entry in AT, so it must trigger nothing.
		at(46, 14);
		s.prenosZnamenitosti = false;
		at(46.049, 14.5083);
		// With prenosZnamenitosti off, a fix right on the castle leaves seen empty.
		assertTrue(s.seen.isEmpty());
		s.prenosZnamenitosti = true;
		at(46.049, 14.5083);
		// The second fix is 0.0001 degrees (about 11 m) north, still near the castle, and must not
		// raise a second dialog.
		at(46.0491, 14.5083);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals("Ljubljana Castle", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Once paused, a nearby sight must produce a notification instead of a dialog, so the
		// dialog count stays 1.
		c.pause();
		at(46.0512, 14.5062);
		at(46.0512, 14.5062);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		ShadowNotificationManager nm = shadowOf((NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals(1, nm.size());
		// Notification id 2 matches the sight id carried in its content intent.
		Notification n = nm.getNotification(2);
		assertEquals("Triple Bridge", shadowOf(n).getContentTitle());
		assertEquals(2, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("id", 0));
		assertEquals(2, s.seen.size());
	}
}
