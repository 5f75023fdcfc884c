/*
 * Inflates every layout in R.layout with a plain activity's inflater, and fails on the first one
 * that yields null, naming it.
 */
package com.valmevex.e_tourist;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.LayoutInflater;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LayoutsTest extends AppTest {
	/** Every layout the screens use inflates. */
	@Test
	public void inflate() throws Exception {
		LayoutInflater i = Robolectric.buildActivity(Activity.class).setup().get().getLayoutInflater();
		// Reflection over R.layout's public fields also covers layouts added later.
		for (Field f : R.layout.class.getFields())
			assertNotNull(f.getName(), i.inflate(f.getInt(null), null));
	}
}
