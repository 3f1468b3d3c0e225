/*
 * Asks the package manager for the app's launch intent and builds whatever activity it names
 * through create, start and resume. It then prints the screen's class, title and texts and renders
 * its decor view into a PNG. NATIVE graphics mode makes Robolectric draw real pixels. The target
 * directory must exist, or the FileOutputStream throws.
 */
package com.caldezo.cianexp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): starts the manifest's launcher, prints what its screen shows and
 * saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.caldezo.cianexp");
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		Jobs.waitFor(() -> true);
		View decor = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
		System.out.print(Jobs.texts(decor));
		// Sized from the laid-out decor view; a view with zero width or height would make
		// createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}
}
