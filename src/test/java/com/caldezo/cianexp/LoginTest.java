/*
 * Exercises logging in and out against the site. The helpers fill the login screen's two fields,
 * click the first Button found on the screen, wait until the screen finishes and read the session
 * from the result intent's "login" extra. Tests that log in end in a finally block that passes
 * that session to LoginUtils.try_logout, so it does not stay open for other tests. The checks
 * cover the stored login state and id, the form's menu title after the result is delivered, a
 * stored session the site has dropped, a wrong password, and a run where plain http cannot
 * connect.
 */
package com.caldezo.cianexp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Depth-first search in child order that returns the first Button, or null when the tree holds
	 * none; logIn relies on the login screen's submit button being that first Button.
	 */
	static Button button(View view) {
		if (view instanceof Button) return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	static void logIn(Activity screen, String login, String password) {
		((EditText) screen.findViewById(R.id.editText)).setText(login);
		((EditText) screen.findViewById(R.id.editText2)).setText(password);
		// Searching from android.R.id.content covers the activity's own layout, not the window
		// decor.
		button(screen.findViewById(android.R.id.content)).performClick();
	}

	/** Logs in on the login screen; returns the session to log out of at the end. */
	static String[] logIn(String user, String password) {
		LoginActivity login = Jobs.start(LoginActivity.class, new Intent());
		logIn(login, user, password);
		// If the screen never finishes, as with a refused password, waitFor fails with "timed out"
		// after twenty seconds.
		Jobs.waitFor(login::isFinishing);
		// The returned array is what try_logout takes at the end of a test.
		return shadowOf(login).getResultIntent().getStringArrayExtra("login");
	}

	@Test
	public void rightPasswordFromTheFormLogsInAndIsStored() {
		MainActivityRentHouse form = Jobs.start(MainActivityRentHouse.class, new Intent());
		// the action bar builds the form's menu on the first frame
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		shadowOf(form).clickMenuItem(R.id.login1);
		LoginActivity screen = Jobs.follow(form);
		logIn(screen, "ivan", "qwerty");
		Jobs.waitFor(screen::isFinishing);
		Intent result = shadowOf(screen).getResultIntent();
		// Read before the try, so the finally block can end this session even when an assertion
		// fails.
		String[] cookie = result.getStringArrayExtra("login");
		try {
			assertEquals("LOGIN", result.getStringExtra("activity"));
			assertEquals("true", LoginUtils.login_state(form));
			assertEquals("100502", LoginUtils.get_id(form));
			// the stored cookie and id are a session the site knows
			assertEquals("true", LoginUtils.is_loged(LoginUtils.get_cookie(form), LoginUtils.get_id(form)));
			// Delivering the result runs the form's result handling; the title is then read by
			// reflection from the form's menu field.
			Jobs.deliver(form, screen);
			assertEquals("Разлогиниться", Jobs.menu(form).findItem(R.id.login1).getTitle().toString());
		} finally {
			LoginUtils.try_logout(cookie);
		}
	}

	@Test
	public void formOpenedWithALoginTheSiteNoLongerKnowsLogsOut() {
		// Logging in leaves an id that can be read through the application context, which the loop
		// below stores again for each form.
		String[] cookie = logIn("ivan", "qwerty");
		Context app = RuntimeEnvironment.getApplication();
		String id = LoginUtils.get_id(app);
		// the session ends on the site while the app keeps it stored
		LoginUtils.try_logout(cookie);
		// Each form kind gets the dead session stored afresh, because the previous form's check
		// has left login_state at "false".
		for (Class<? extends Activity> kind : Arrays.asList(MainActivity.class, MainActivityRentHouse.class, MainActivitySellHouse.class)) {
			LoginUtils.save_log_details(cookie, id, app);
			Activity form = Jobs.start(kind, new Intent());
			// the session check ends before the action bar builds the menu
			Jobs.waitFor(() -> LoginUtils.login_state(form).equals("false"));
			// Advancing the looper 100 ms lets the action bar build the menu after the check has
			// ended, so the title reflects the logged-out state.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertEquals("Войти", Jobs.menu(form).findItem(R.id.login1).getTitle().toString());
		}
	}

	@Test
	public void wrongPasswordStaysOnTheScreenWithAMessage() {
		LoginActivity screen = Jobs.start(LoginActivity.class, new Intent());
		logIn(screen, "ivan", "wrong");
		// The refusal shows a toast; waiting for any toast avoids a fixed delay.
		Jobs.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Неверный логин или пароль", ShadowToast.getTextOfLatestToast());
		// The screen stays open and nothing is stored as logged in.
		assertFalse(screen.isFinishing());
		assertEquals("false", LoginUtils.login_state(screen));
	}

	@Test
	public void theSessionTravelsOnlyOverTls() {
		// plain http fails: it goes through a proxy on the site's host at a port where nothing answers
		System.setProperty("http.proxyHost", Jobs.SITE.split("/")[2]);
		System.setProperty("http.proxyPort", "9");
		String[] cookie = logIn("ivan", "qwerty");
		try {
			Context app = RuntimeEnvironment.getApplication();
			assertEquals("true", LoginUtils.is_loged(LoginUtils.get_cookie(app), LoginUtils.get_id(app)));
			// With the proxy set, starring and then unstarring an office must still reach the
			// site, which shows as one favourites row and then none; page 4 is the office rent
			// page in the KINDS order.
			Activity office = ObjectScreensTest.open(FullOfficeRentActivity.class, "5010");
			shadowOf(office).clickMenuItem(R.id.add_to_flatfavor);
			assertEquals(1, FavouritesTest.rows(FavouritesTest.page(FavouritesTest.openFromTheForm(), 4)));
			shadowOf(office).clickMenuItem(R.id.add_to_flatfavor);
			assertEquals(0, FavouritesTest.rows(FavouritesTest.page(FavouritesTest.openFromTheForm(), 4)));
		} finally {
			// Clearing the properties in finally keeps later tests in the same JVM from going
			// through the proxy.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			LoginUtils.try_logout(cookie);
		}
	}
}
