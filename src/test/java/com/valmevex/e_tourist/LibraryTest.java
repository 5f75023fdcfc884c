/*
 * Checks Support's helpers and the JSON fetch class against the Backend. Cb is a minimal CallBack
 * activity that records the reply. call builds a Cb, starts a fetch through a JSON bound to it,
 * and pumps the looper until the reply arrives, so each assertion sees the parsed object or null.
 */
package com.valmevex.e_tourist;

import static com.valmevex.e_tourist.Support.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.*;

import java.text.DateFormat;
import java.util.*;
import java.util.function.Consumer;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LibraryTest extends AppTest {
	public static class Cb extends Activity implements CallBack {
		JSONObject o;
		/**
		 * Tells a null reply apart from no reply yet.
		 */
		boolean done;

		public void getResult(String n, JSONObject o) {
			this.o = o;
			done = true;
		}
	}

	/** Support.getFirstElements, getFromString, getLine. */
	@Test
	public void rules() {
		// The first n comma-separated entries are kept, with "..." added when some are cut; 0
		// keeps them all.
		assertEquals("a,b...", getFirstElements("a,b,c,d", 2));
		assertEquals("a,b", getFirstElements("a,b", 2));
		assertEquals("a,b,c", getFirstElements("a,b,c", 0));
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 14);
		// A time in the short format parses back to its hour, while text that is not a time gives
		// −1.
		assertEquals(14, getFromString(DateFormat.getTimeInstance(DateFormat.SHORT).format(c.getTime()), Calendar.HOUR_OF_DAY));
		assertEquals(-1, getFromString("noon", Calendar.HOUR_OF_DAY));
		RuntimeEnvironment.setQualifiers("+xxhdpi");
		// At xxhdpi the line is 2 px high; −1 gives grey 90,90,90, and 200 gives grey 200,200,200.
		View g = getLine(s, -1);
		assertEquals(2, g.getLayoutParams().height);
		assertEquals(Color.rgb(90, 90, 90), ((ColorDrawable) g.getBackground()).getColor());
		assertEquals(Color.rgb(200, 200, 200), ((ColorDrawable) getLine(s, 200).getBackground()).getColor());
	}

	/** Support.loadImage fetches once, then uses the cache; setRobotoFont; setLocale. */
	@Test
	public void views() {
		Activity a = Robolectric.buildActivity(Cb.class).setup().get();
		ImageView i = new ImageView(a), j = new ImageView(a);
		loadImage(a, "img/castle.png", i);
		until(() -> i.getDrawable() != null);
		// The drawable is stored in s.savedImg under its path, so the second load, for j, reuses
		// the same object.
		assertSame(i.getDrawable(), s.savedImg.get("img/castle.png"));
		loadImage(a, "img/castle.png", j);
		assertSame(i.getDrawable(), j.getDrawable());
		View l = a.getLayoutInflater().inflate(R.layout.znamenitost, null);
		TextView x = l.findViewById(R.id.adress), y = l.findViewById(R.id.komentarji);
		Typeface t = x.getTypeface();
		new Support().setRobotoFont(a, l);
		// setRobotoFont changes the typeface of the TextViews in the tree, giving each of them the
		// same typeface.
		assertNotSame(t, x.getTypeface());
		assertSame(x.getTypeface(), y.getTypeface());
		s.languageCode = "sl";
		// Without languageSet the locale stays English whatever languageCode says; languageSet, or
		// a logged-in user such as "2", lets languageCode apply.
		assertEquals("en", lang(a));
		s.languageSet = true;
		assertEquals("sl", lang(a));
		s.languageSet = false;
		s.user = "2";
		s.languageCode = "de";
		assertEquals("de", lang(a));
	}

	static String lang(Activity a) {
		setLocale(a);
		return a.getResources().getConfiguration().locale.getLanguage();
	}

	/**
	 * JSON.fetch returns data, a 500 (unknown trip) gives null, fetchRoute the route; a reply
	 * that stays wrong (404, not JSON) gives null after a few tries.
	 */
	@Test
	public void json() throws Exception {
		assertEquals(4, call(j -> j.fetch("p", "getPurposes")).getJSONArray("data").length());
		// Trip 99 is unknown; its 500 status comes back as null.
		assertNull(call(j -> j.fetchPost("t", "getTripPlan", new ArrayList<>(List.of(new BasicNameValuePair("tripPlan", "99"))))));
		// One waypoint splits the route into two legs.
		assertEquals(2, call(j -> j.fetchRoute("r", s.routeAddress + "?origin=46,14&destination=46.3,14.1&waypoints=46.1,14.2")).getJSONArray("routes").getJSONObject(0).getJSONArray("legs").length());
		// A path the Backend does not serve makes every kind of fetch come back null.
		s.address = backend.address() + "none/";
		assertNull(call(j -> j.fetch("p", "getPurposes")));
		assertNull(call(j -> j.fetchPost("t", "getTripPlan", new ArrayList<>(List.of(new BasicNameValuePair("tripPlan", "1"))))));
		assertNull(call(j -> j.fetchRoute("r", s.address)));
	}

	JSONObject call(Consumer<JSON> f) {
		Cb a = Robolectric.buildActivity(Cb.class).setup().get();
		f.accept(new JSON(a));
		// The fetch's callback runs on the main thread only while until pumps the looper.
		until(() -> a.done);
		return a.o;
	}
}
