package com.caldezo.cianexp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** What the tests do as a user does: start screens, follow the intents they send, wait for their tasks. */
public class Jobs {

	/** The site's address in the app's URLs: the first host name that the stand-in's hosts file maps. */
	public static final String SITE = site();

	static String site() {
		try {
			for (String line : Files.readAllLines(Paths.get("stubs/site/hosts")))
				if (line.startsWith("127.0.0.1")) return "https://" + line.split("\\s+")[1] + "/";
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		throw new IllegalStateException("no host in stubs/site/hosts");
	}

	/** Runs the main looper until the condition holds; background tasks post their results there. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Starts the screen that the activity asked for last, with the intent it sent. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		try {
			return start((Class<T>) Class.forName(next.getComponent().getClassName()), next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Hands the result of a finished screen back to the one that started it for result. */
	public static void deliver(Activity to, Activity finished) {
		shadowOf(to).receiveResult(shadowOf(to).peekNextStartedActivityForResult().intent,
				shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** The options menu a form keeps in its field "menu" (Robolectric's shadow does not see it). */
	public static Menu menu(Activity form) {
		for (Class<?> c = form.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field menu = c.getDeclaredField("menu");
				menu.setAccessible(true);
				return (Menu) menu.get(form);
			} catch (NoSuchFieldException e) {
				// declared further up
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no menu field");
	}

	public static GoogleMap map(Activity activity) {
		return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** Taps three corners on the area chooser's map and long-presses to close the area. */
	public static GoogleMap drawArea(Activity chooser) {
		GoogleMap map = map(chooser);
		map.performClick(new LatLng(55.70, 37.50));
		map.performClick(new LatLng(55.80, 37.50));
		map.performClick(new LatLng(55.80, 37.70));
		map.performLongClick(new LatLng(55.75, 37.60));
		return map;
	}

	/** Every text that the view tree shows, one a line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.append(texts(((ViewGroup) view).getChildAt(i)));
		return out.toString();
	}
}
