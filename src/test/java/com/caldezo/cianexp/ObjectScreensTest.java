/*
 * Checks the six object screens: reaching each from a form's first result, and their menu items
 * for favourites, map, share, note, call and browser, plus a load that the site cannot serve.
 * open() starts a screen with a "flat_id" extra, and waitForObject waits until its list has an
 * adapter, once the header and photo rows exist. Tests that need a session log in through
 * LoginTest and log out in finally. KINDS pairs each screen with one object id, in the same order
 * as FavouritesTest.TABLES and the favourites pages, so one index reaches the screen, its local
 * table and its page.
 */
package com.caldezo.cianexp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ObjectScreensTest {

	static ListView photoList(Activity screen) {
		return (ListView) screen.findViewById(R.id.list);
	}

	/** The object screen is filled once its list gets the header and the photo rows. */
	static void waitForObject(Activity screen) {
		// Waits on the adapter rather than on child views, which need layout; callers that read
		// rows wait again for children.
		Jobs.waitFor(() -> photoList(screen).getAdapter() != null);
	}

	/** The photo row at this list position is laid out and shows its image. */
	static boolean photoShown(ListView list, int position) {
		// getChildAt counts from the first visible position: with first visible 3, position 5 is
		// child 2. A position off screen gives null, so the result is false.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// A row counts as shown once its ImageView has a drawable, that is, once its image has
		// loaded.
		return row != null && ((ImageView) row.findViewById(R.id.image)).getDrawable() != null;
	}

	@Test
	public void resultRowOpensItsObjectWithFieldsAndPhotos() {
		// form, object screen, price, phone, photos of the first row of the form's default search
		Object[][] kinds = {
				{MainActivity.class, FullFlatRentActivity.class, "188 000", "+7 495 468-47-16", 1},
				{MainActivitySellFlat.class, FullFlatSaleActivity.class, "20 160 000", "+7 495 815-59-68", 1},
				{MainActivityRentHouse.class, FullHouseRentActivity.class, "17 000", "+7 495 139-12-13", 1},
				{MainActivitySellHouse.class, FullHouseSaleActivity.class, "6 700 000", "+7 495 819-38-55", 3},
				{MainActivityRentOffice.class, FullOfficeRentActivity.class, "255 200", "+7 495 321-79-36", 2},
				{MainActivitySellOffice.class, FullOfficeSaleActivity.class, "20 250 000", "+7 495 127-44-69, +7 963 428-59-17", 2}};
		// For each form: search with its defaults, open row 0, and check the screen class, the
		// price in the title, the phone in the header and that every photo row loads.
		for (Object[] k : kinds) {
			@SuppressWarnings("unchecked")
			Activity results = FormsTest.search(Jobs.start((Class<? extends Activity>) k[0], new Intent()));
			shadowOf((ListView) results.findViewById(R.id.listView)).performItemClick(0);
			Activity screen = Jobs.follow(results);
			assertEquals(k[1], screen.getClass());
			waitForObject(screen);
			ListView list = photoList(screen);
			int photos = (Integer) k[4];
			// The price is matched by containment, so text around it in the title does not matter.
			assertTrue(screen.getTitle() + " for " + k[1], screen.getTitle().toString().contains((String) k[2]));
			// One header row plus one row per photo.
			assertEquals(1 + photos, list.getAdapter().getCount());
			Jobs.waitFor(() -> list.getChildCount() > 0);
			// texts gathers every shown TextView, so the phone may sit in any field of the header.
			assertTrue(Jobs.texts(list.getChildAt(0)).contains((String) k[3]));
			for (int row = 1; row <= photos; row++) {
				int r = row;
				// Selecting a row scrolls it into view so its image can load; r is a copy because
				// the lambda needs an effectively final value.
				list.setSelection(r);
				Jobs.waitFor(() -> photoShown(list, r));
			}
		}
	}

	static boolean saved(Activity screen, String table, String id) {
		DbOpenHelper db = new DbOpenHelper(screen);
		// True when the app's table of that kind has a row with this flat_id; the cursor and the
		// helper are both closed, so each call leaves nothing open.
		Cursor c = db.getReadableDatabase().query(table, null, "flat_id = ?", new String[] {id}, null, null, null);
		boolean found = c.moveToFirst();
		c.close();
		db.close();
		return found;
	}

	/** Opens the object screen as the lists do, with the object's id, and waits until it is filled. */
	static <T extends Activity> T open(Class<T> kind, String id) {
		T screen = Jobs.start(kind, new Intent().putExtra("flat_id", id));
		waitForObject(screen);
		return screen;
	}

	/** One object of each kind, in the order of the favourites screen's pages and their tables. */
	static final Object[][] KINDS = {
			{FullFlatRentActivity.class, "1016"},
			{FullFlatSaleActivity.class, "2003"},
			{FullHouseRentActivity.class, "3006"},
			{FullHouseSaleActivity.class, "4020"},
			{FullOfficeRentActivity.class, "5010"},
			{FullOfficeSaleActivity.class, "6005"}};

	@Test
	public void starLoggedInSavesTheObjectHereAndOnTheSiteAndUnstarRemovesBoth() {
		// ivan has no favourites on the site
		String[] cookie = LoginTest.logIn("ivan", "qwerty");
		try {
			Activity[] screens = new Activity[KINDS.length];
			for (int i = 0; i < KINDS.length; i++) {
				@SuppressWarnings("unchecked")
				Activity screen = open((Class<? extends Activity>) KINDS[i][0], (String) KINDS[i][1]);
				screens[i] = screen;
				// The star item saves the object in the local table of its kind; the same item
				// removes it again later.
				shadowOf(screen).clickMenuItem(R.id.add_to_flatfavor);
				assertTrue(FavouritesTest.TABLES[i], saved(screen, FavouritesTest.TABLES[i], (String) KINDS[i][1]));
			}
			// logged in, the favourites screen lists what the site keeps (its tasks queue behind the star's)
			FavoriteRentActivity favourites = FavouritesTest.openFromTheForm();
			// Each page has exactly one row, the object just starred.
			for (int i = 0; i < KINDS.length; i++) assertEquals(FavouritesTest.TABLES[i], 1, FavouritesTest.rows(FavouritesTest.page(favourites, i)));
			for (int i = 0; i < KINDS.length; i++) {
				shadowOf(screens[i]).clickMenuItem(R.id.add_to_flatfavor);
				// The second click removes the local row.
				assertFalse(FavouritesTest.TABLES[i], saved(screens[i], FavouritesTest.TABLES[i], (String) KINDS[i][1]));
			}
			favourites = FavouritesTest.openFromTheForm();
			// Reopened after the unstars, the favourites show empty pages, so the site has dropped
			// them too.
			for (int i = 0; i < KINDS.length; i++) assertEquals(FavouritesTest.TABLES[i], 0, FavouritesTest.rows(FavouritesTest.page(favourites, i)));
		} finally {
			LoginUtils.try_logout(cookie);
		}
	}

	@Test
	public void mapItemOpensTheObjectMapAtItsCoordinates() {
		Object[][] kinds = {
				{FullFlatRentActivity.class, "1016", new LatLng(55.6716, 37.5536), "188 000"},
				{FullHouseSaleActivity.class, "4020", new LatLng(55.9223, 36.8681), "22 700 000"}};
		for (Object[] k : kinds) {
			@SuppressWarnings("unchecked")
			Activity screen = open((Class<? extends Activity>) k[0], (String) k[1]);
			shadowOf(screen).clickMenuItem(R.id.map);
			// The map item starts MapObjectActivity; its first marker must sit at the object's
			// coordinates, with the price in its title.
			MapObjectActivity map = Jobs.follow(screen);
			Marker marker = Jobs.map(map).getMarkers().get(0);
			assertEquals(k[2], marker.getPosition());
			assertTrue(marker.getTitle(), marker.getTitle().contains((String) k[3]));
		}
	}

	@Test
	public void shareSendsTheObjectWithThePageLink() {
		Object[][] kinds = {
				{FullFlatRentActivity.class, "1016", "Аренда", "188 000", "+7 495 468-47-16", "rent/flat/1016"},
				{FullOfficeSaleActivity.class, "6005", "Продажа", "20 250 000", "+7 963 428-59-17", "sale/commercial/6005"}};
		for (Object[] k : kinds) {
			@SuppressWarnings("unchecked")
			Activity screen = open((Class<? extends Activity>) k[0], (String) k[1]);
			shadowOf(screen).clickMenuItem(R.id.shareflat);
			Intent chooser = shadowOf(screen).getNextStartedActivity();
			// Share goes through a chooser that wraps an ACTION_SEND intent; the subject starts
			// with the deal word and holds the price, and the text holds the phone and ends with
			// SITE plus the kind's path and the id.
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			String subject = send.getStringExtra(Intent.EXTRA_SUBJECT);
			assertTrue(subject, subject.startsWith((String) k[2]) && subject.contains((String) k[3]));
			String text = send.getStringExtra(Intent.EXTRA_TEXT);
			assertTrue(text, text.contains((String) k[4]) && text.endsWith(Jobs.SITE + k[5]));
		}
	}

	static String shown(Activity screen) {
		return Jobs.texts(screen.getWindow().getDecorView());
	}

	@Test
	public void noteLoggedInIsKeptOnTheSiteAndLoggedOutIsRefused() {
		FullFlatRentActivity screen = open(FullFlatRentActivity.class, "1016");
		shadowOf(screen).clickMenuItem(R.id.add_comment);
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		// Logged out, the note item shows only a dialog with the message for registered users.
		assertTrue(shadowOf(refused).getMessage().toString().startsWith("Данная функция доступна только для зарегистрированных пользователей"));

		String[] cookie = LoginTest.logIn("ivan", "qwerty");
		try {
			FullFlatRentActivity loggedIn = open(FullFlatRentActivity.class, "1016");
			shadowOf(loggedIn).clickMenuItem(R.id.add_comment);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.findViewById(R.id.editText)).setText("спросить про парковку");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The saved note appears on the same screen once its post is back.
			Jobs.waitFor(() -> shown(loggedIn).contains("спросить про парковку"));
			FullFlatRentActivity again = open(FullFlatRentActivity.class, "1016");
			// A fresh screen, loading again, shows the note, so the site kept it.
			assertTrue(shown(again).contains("спросить про парковку"));
		} finally {
			LoginUtils.try_logout(cookie);
		}
	}

	@Test
	public void noteTappedWhileTheObjectLoadsLeavesTheScreenWhole() {
		String[] cookie = LoginTest.logIn("ivan", "qwerty");
		try {
			for (Object[] k : KINDS) {
				// the object's load waits until the note has been tapped
				List<Runnable> held = new ArrayList<Runnable>();
				// Every AsyncTask started from here on is held in a list instead of run, so the
				// object has not loaded when the note item is tapped.
				ShadowPausedAsyncTask.overrideExecutor(held::add);
				@SuppressWarnings("unchecked")
				Activity screen = Jobs.start((Class<? extends Activity>) k[0], new Intent().putExtra("flat_id", (String) k[1]));
				shadowOf(screen).clickMenuItem(R.id.add_comment);
				// getLatestAlertDialog gives null where the screen offers no dialog before
				// loading.
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// where the screen offers the note dialog meanwhile, the user saves a note in it
				if (dialog != null) {
					((EditText) dialog.findViewById(R.id.editText)).setText("позвонить вечером");
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					shadowOf(Looper.getMainLooper()).idle();
				}
				// Restoring the serial executor lets later tasks run as usual.
				ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);
				// the note's post ends before the object's load
				for (int i = held.size() - 1; i >= 0; i--) held.get(i).run();
				waitForObject(screen);
				// Whether or not a note was saved, the filled screen must show the text "Мой
				// комментарий", so its header was built.
				assertTrue(k[0] + " shows its object", shown(screen).contains("Мой комментарий"));
			}
		} finally {
			LoginUtils.try_logout(cookie);
		}
	}

	@Test
	public void flatSaleWhoseTermsGiveOnlyAPrepaymentShowsThem() {
		// 2038 states no commission: its terms are "предоплата 100 000 руб."
		FullFlatSaleActivity screen = open(FullFlatSaleActivity.class, "2038");
		ListView list = photoList(screen);
		// The header is child 0 once the list is laid out.
		Jobs.waitFor(() -> list.getChildCount() > 0);
		assertEquals("предоплата 100 000 руб.", ((TextView) list.getChildAt(0).findViewById(R.id.textView25)).getText().toString().trim());
	}

	@Test
	public void callListsThePhonesAndDialsTheTappedOne() {
		FullOfficeSaleActivity screen = open(FullOfficeSaleActivity.class, "6005");
		shadowOf(screen).clickMenuItem(R.id.call);
		ListView phones = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		assertEquals(2, phones.getAdapter().getCount());
		shadowOf(phones).performItemClick(1);
		Intent dial = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The call item lists two phones in a dialog and tapping the second dials it; the
		// scheme-specific part of the tel URI is the number, trimmed at the ends.
		assertEquals("+7 963 428-59-17", dial.getData().getSchemeSpecificPart().trim());
	}

	@Test
	public void browserOpensTheObjectPage() {
		FullHouseRentActivity screen = open(FullHouseRentActivity.class, "3006");
		shadowOf(screen).clickMenuItem(R.id.browser);
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The page link is SITE plus the kind's path and the id.
		assertEquals(Jobs.SITE + "rent/suburban/3006", view.getDataString());
	}

	@Test
	public void pageTheSiteCannotGiveSaysSoAndCloses() {
		// the site has no page at the object address without an id and answers 404
		FullFlatSaleActivity screen = Jobs.start(FullFlatSaleActivity.class, new Intent().putExtra("flat_id", ""));
		Jobs.waitFor(screen::isFinishing);
		// String.valueOf turns a missing toast into "null", so the assertion fails instead of
		// throwing.
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Не могу подключиться к "));
	}
}
