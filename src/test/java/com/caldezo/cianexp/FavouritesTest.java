/*
 * Covers the favourites screen, whose six pager pages are backed by six local tables. star writes
 * a row the way the object screen does. page turns the pager and waits for that page's progress
 * bar to go invisible, and rows counts its adapter. The tests check one row per table when logged
 * out, and rows surviving a rotation made while loads are held. They also check the site's list
 * taking over when logged in, the last page reopening and unstarring removing a row.
 */
package com.caldezo.cianexp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	/** The table each page reads, in the order of the pages. */
	static final String[] TABLES = {"SavedFlat", "SavedSellFlat", "SavedRentHouse", "SavedSaleHouse", "SavedRentOffice", "SavedSaleOffice"};

	/** Saves a listing as the object screen's star does (rent kinds add_to_db, sale kinds add_to_saledb). */
	static void star(int page, String id, String price) {
		Context ctx = RuntimeEnvironment.getApplication();
		// Even pages are rent tables and odd ones sale tables, matching TABLES: page 4,
		// SavedRentOffice, goes through add_to_db, and page 5, SavedSaleOffice, through
		// add_to_saledb.
		if (page % 2 == 0)
			Utils.add_to_db(ctx, TABLES[page], id, price, "", "Маяковская", "ул. Тверская", "24", "Светлая квартира", "+7 495 145-23-89",
					"5.3.2024 , 14:30", "12 мин. пешком", "1-комн. кв.", "22/22", "50%", "38/22/14", "мебель", "true", "true");
		else
			Utils.add_to_saledb(ctx, TABLES[page], id, price, "", "Маяковская", "ул. Тверская", "24", "Светлая квартира", "+7 495 145-23-89",
					"5.3.2024 , 14:30", "12 мин. пешком", "1-комн. кв.", "22/22", "empty", "empty", "мебель", "true", "true");
	}

	/** Turns to the page and waits until it has loaded its list. */
	static View page(FavoriteRentActivity screen, int page) {
		((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(page);
		shadowOf(Looper.getMainLooper()).idle();
		// FragmentPagerAdapter tags each page it adds this way, e.g. the pager id followed by ":2"
		// for the third page; a page not yet created gives null here.
		Fragment fragment = screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
		View view = fragment.getView();
		Jobs.waitFor(() -> view.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
		return view;
	}

	static int rows(View page) {
		return ((ListView) page.findViewById(R.id.listView)).getAdapter().getCount();
	}

	static FavoriteRentActivity openFromTheForm() {
		MainActivityRentHouse form = Jobs.start(MainActivityRentHouse.class, new Intent());
		shadowOf(form).clickMenuItem(R.id.FavorList);
		return Jobs.follow(form);
	}

	@Test
	public void loggedOutEachPageListsTheRowsSavedInItsTable() {
		// Ids 9000 to 9005 and prices 10000 to 60000 руб. let each page prove it read its own
		// table: page 2 must show "30000 руб.".
		for (int i = 0; i < TABLES.length; i++) star(i, String.valueOf(9000 + i), (10000 * (i + 1)) + " руб.");
		FavoriteRentActivity screen = openFromTheForm();
		for (int i = 0; i < TABLES.length; i++) {
			View page = page(screen, i);
			assertEquals(1, rows(page));
			assertTrue(Jobs.texts(page).contains((10000 * (i + 1)) + " руб."));
		}
	}

	@Test
	public void pagesTurnedWhileTheyLoadStillListTheirRows() {
		for (int i = 0; i < TABLES.length; i++) star(i, String.valueOf(9000 + i), (10000 * (i + 1)) + " руб.");
		// the screen opens on a tab with a page on each side: all six pages once
		for (int tab : new int[] {1, 4}) {
			// A stored tab of 1 keeps pages 0 to 2 alive and a tab of 4 keeps pages 3 to 5, so the
			// two rounds cover all six.
			LoginUtils.wr_favor_tab(RuntimeEnvironment.getApplication(), tab);
			// the pages' loads wait until the screen has turned
			List<Runnable> held = new ArrayList<Runnable>();
			// Tasks submitted now are only collected; after the rotation they run on the serial
			// executor, so each load ends on a screen that has already been recreated.
			ShadowPausedAsyncTask.overrideExecutor(held::add);
			FavoriteRentActivity screen = FormsTest.rotate(Jobs.start(FavoriteRentActivity.class, new Intent()));
			ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);
			held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
			// The held runnables are the tasks' futures, so isDone tells when each load has
			// finished.
			Jobs.waitFor(() -> held.stream().allMatch(task -> ((java.util.concurrent.Future<?>) task).isDone()));
			// what the turned screen's list views show
			for (int i = tab - 1; i <= tab + 1; i++) assertEquals(1, ((ListView) page(screen, i).findViewById(R.id.listView)).getCount());
		}
	}

	@Test
	public void loggedInEachPageListsTheUsersFavouritesFromTheSite() {
		// logIn returns the session cookie; the finally block logs it out so later tests start
		// logged out.
		String[] cookie = LoginTest.logIn("test", "secret");
		try {
			// a row saved before logging in that the user's list on the site does not hold: the site's list replaces it
			star(0, "1002", "57 000 руб.");
			FavoriteRentActivity screen = openFromTheForm();
			for (int i = 0; i < TABLES.length; i++) {
				View page = page(screen, i);
				// Every page must hold two rows, one of them a withdrawn listing, whichever table
				// the local row was saved in.
				assertEquals(2, rows(page));
				assertTrue(Jobs.texts(page).contains("объявление снято"));
			}
		} finally {
			LoginUtils.try_logout(cookie);
		}
	}

	@Test
	public void thePageShownLastIsReopened() {
		FavoriteRentActivity screen = Jobs.start(FavoriteRentActivity.class, new Intent());
		((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		// The page shown when the screen closes is the one the next instance must open on, with
		// its tab selected too.
		screen.finish();
		FavoriteRentActivity again = Jobs.start(FavoriteRentActivity.class, new Intent());
		assertEquals(3, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(3, again.getActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void unstarringOnTheObjectScreenDropsTheRow() {
		star(0, "1002", "57 000 руб.");
		FavoriteRentActivity screen = Jobs.start(FavoriteRentActivity.class, new Intent());
		View page = page(screen, 0);
		shadowOf((ListView) page.findViewById(R.id.listView)).performItemClick(0);
		FullFlatRentActivity object = Jobs.follow(screen);
		// Loading turns to the string "false" when the object screen's load ends; only then is the
		// star pressed.
		Jobs.waitFor(() -> object.Loading.equals("false"));
		shadowOf(object).clickMenuItem(R.id.add_to_flatfavor);
		object.onBackPressed();
		// Hands the object screen's back result to the list screen; once the looper is idle the
		// page must have dropped its one row.
		Jobs.deliver(screen, object);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, rows(page));
	}
}
