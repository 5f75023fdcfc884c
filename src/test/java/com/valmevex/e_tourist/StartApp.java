/*
 * Starts whichever activity the package's launch intent names, not a fixed class. It then renders
 * that activity's decor view into a bitmap and saves the bitmap as a PNG under the working
 * directory.
 */
package com.valmevex.e_tourist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app against the backend stand-in from its launcher intent and writes a
 * picture of the start screen to target/screens/start.png. Run with mvn -q test -Dtest=StartApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
	@Test
	public void start() throws Exception {
		Intent launch = s.getPackageManager().getLaunchIntentForPackage(s.getPackageName());
		Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(type, launch).setup().visible().get();
		until(() -> true);
		View d = a.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and createBitmap throws when either
		// side is zero, which is why the activity is made visible first.
		Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
		d.draw(new Canvas(b));
		File out = new File("target/screens/start.png");
		out.getParentFile().mkdirs();
		try (FileOutputStream f = new FileOutputStream(out)) {
			// PNG is lossless, so the quality argument 100 has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		System.out.println("start screen: " + out.getAbsolutePath() + " (backend stand-in at " + backend.address() + ")");
	}
}
