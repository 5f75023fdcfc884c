/*
 * Tests ZnamenitostActivity, keeping its controller in c so a test can pause or resume the screen
 * last opened. open() waits until the sight loads or the screen finishes, since a failed load
 * finishes it. again() sends a new intent to the same screen. comments() opens the comment dialog
 * and waits for n entries. userRating() and visited() read the backend and throw AssertionError if
 * the request fails.
 */
package com.valmevex.e_tourist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class SightTest extends AppTest {
	ActivityController<ZnamenitostActivity> c;

	/** Data, a second intent, description tree, speech on/off and unreachable, a failed load. */
	@Test
	public void sight() {
		s.prenosGovora = true;
		ZnamenitostActivity a = open(1);
		// A second intent with id 5 replaces what the screen shows, so the assertions below expect
		// Bled Castle.
		again(a, 5);
		View d = a.getWindow().getDecorView();
		assertEquals("Bled Castle", a.getTitle());
		assertEquals("Grajska cesta 61, Bled", text(d, R.id.adress));
		assertEquals("Castle,Museum,Viewpoint", text(d, R.id.tipZnamenitosti));
		assertEquals(s.getString(R.string.trajanje) + ": 01:30", text(d, R.id.timeZ));
		assertEquals(5, ((RatingBar) a.findViewById(R.id.ratingZ)).getRating(), 0);
		// Tapping the History header swaps vec for manj and reveals the Middle Ages child; a
		// second tap hides it again.
		TextView h = (TextView) find(d, row("History", R.string.vec));
		h.performClick();
		assertEquals(row("History", R.string.manj), h.getText().toString());
		assertNotNull(find(d, row("Middle Ages", R.string.vec)));
		h.performClick();
		assertNull(find(d, row("Middle Ages", R.string.vec)));
		ImageView i = (ImageView) a.findViewById(R.id.img);
		// With no media registered, playback fails with napaka_streznik and the icon stays on
		// sound.
		i.performClick();
		assertEquals(R.drawable.sound, shadowOf(i.getDrawable()).getCreatedFromResId());
		assertEquals(s.getString(R.string.napaka_streznik), ShadowToast.getTextOfLatestToast());
		// Registers 500 ms of media with no preparation delay at this URL, so the next tap can
		// play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s, Uri.parse(s.address + "speech/1.wav")), new ShadowMediaPlayer.MediaInfo(500, 0));
		i.performClick();
		assertEquals(R.drawable.stop, shadowOf(i.getDrawable()).getCreatedFromResId());
		MediaPlayer m = (MediaPlayer) i.getTag(R.id.image);
		assertTrue(m.isPlaying());
		// A tap while playing stops playback and releases the player, which reaches END.
		i.performClick();
		assertEquals(R.drawable.sound, shadowOf(i.getDrawable()).getCreatedFromResId());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(m).getState());
		s.prenosGovora = false;
		again(a, 5);
		// With speech off, the reloaded sight has no play image.
		assertNull(a.findViewById(R.id.img));
		a = open(999);
		assertTrue(a.isFinishing());
		assertEquals(s.getString(R.string.napaka_streznik), ShadowToast.getTextOfLatestToast());
	}

	/** Comments listed; a user posts one, a guest can't. */
	@Test
	public void comments() {
		s.user = "1";
		ZnamenitostActivity a = open(1);
		LinearLayout l = comments(a, 1);
		assertEquals("John Smith", text(l.getChildAt(0), R.id.username));
		((EditText) a.dialog.findViewById(R.id.tvojKomentar)).setText("Nice");
		a.dialog.findViewById(R.id.poslji).performClick();
		assertEquals(s.getString(R.string.komentar_poslan), ShadowToast.getTextOfLatestToast());
		l = comments(a, 2);
		assertEquals("Ana Novak", text(l.getChildAt(1), R.id.username));
		a.dialog.dismiss();
		// A guest sees a disabled field holding registracija_komentar.
		s.user = null;
		comments(a, 2);
		EditText e = (EditText) a.dialog.findViewById(R.id.tvojKomentar);
		assertFalse(e.isEnabled());
		assertEquals(s.getString(R.string.registracija_komentar), e.getText().toString());
	}

	/** Rating saved on pause, keeping a visit; "seen it" sends the visit, "not seen" undoes it. */
	@Test
	public void ratingAndVisit() throws Exception {
		s.user = "1";
		// The new trip becomes currentTrip, so the visit below is recorded against it.
		int t = s.currentTrip = post("createTripPlan", "location", "6", "purpose", "1", "duration", "8", "start", "2030-01-01 09:00")
				.getJSONObject("data").getInt("tripId");
		ZnamenitostActivity a = open(5);
		RatingBar r = (RatingBar) a.findViewById(R.id.rating);
		assertEquals(5, r.getRating(), 0);
		r.setRating(3);
		// ze_ogledal finishes the screen and adds 5 to visitedList, and the pause then posts the
		// visit.
		tap(a, R.string.ze_ogledal);
		assertTrue(a.isFinishing() && s.visitedList.contains(5));
		c.pause();
		until(() -> visited(t));
		// Clearing both caches makes the reopened screen read the rating 3 back from the backend.
		s.savedPOIs.clear();
		s.userRating.clear();
		a = open(5);
		r = (RatingBar) a.findViewById(R.id.rating);
		assertEquals(3, r.getRating(), 0);
		r.setRating(4);
		c.pause();
		// Changing the rating to 4 on pause must keep the visit.
		until(() -> userRating() == 4);
		assertTrue(visited(t));
		c.resume();
		// nisem_ogledal removes 5 locally, shows the konec view and clears the visit in the
		// backend.
		tap(a, R.string.nisem_ogledal);
		assertFalse(s.visitedList.contains(5));
		assertTrue(a.findViewById(R.id.konec).isShown());
		until(() -> !visited(t));
	}

	ZnamenitostActivity open(int id) {
		c = Robolectric.buildActivity(ZnamenitostActivity.class, new Intent().putExtra("id", id)).setup();
		ZnamenitostActivity a = c.get();
		// A failed load finishes the screen instead of setting POIloaded, so either ends the wait.
		until(() -> a.POIloaded || a.isFinishing());
		return a;
	}

	void again(ZnamenitostActivity a, int id) {
		c.newIntent(new Intent().putExtra("id", id));
		until(() -> a.POIloaded);
	}

	LinearLayout comments(ZnamenitostActivity a, int n) {
		tap(a, R.string.komentarji);
		LinearLayout l = (LinearLayout) a.dialog.findViewById(R.id.linearComment);
		// Waits for loading to end as well, so the count is not checked mid-fill.
		until(() -> !a.loading && l.getChildCount() == n);
		return l;
	}

	String row(String title, int more) {
		return title + " (" + s.getString(more) + ")";
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static int userRating() {
		try {
			return post("getPOIdata", "user", "1", "POI", "5").getJSONObject("data").getInt("UserRating");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static boolean visited(int t) {
		try {
			// Matches "POIid":5, followed within the same object by "isVisited":true, so
			// {"POIid":5,"order":1,"isVisited":true} matches, while "POIid":50 or a later object's
			// flag does not.
			return post("getTripPlan", "tripPlan", "" + t).toString().matches(".*\"POIid\":5,[^}]*\"isVisited\":true.*");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
