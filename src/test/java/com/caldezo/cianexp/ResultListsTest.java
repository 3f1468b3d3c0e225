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
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ResultListsTest {

	static final String CAT = Jobs.SITE + "cat.php?";

	static String[] options(String deal, String category) {
		String[] options = new String[32];
		Arrays.fill(options, "NULL");
		options[0] = deal;
		options[1] = category;
		options[2] = "0";
		return options;
	}

	/** A result screen as a form starts it. */
	static Activity results(Class<? extends Activity> screen, String query, String deal, String category) {
		return Jobs.start(screen, new Intent().putExtra("ed_summ_url", CAT + query)
				.putExtra("options", options(deal, category)));
	}

	static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.listView);
	}

	static void waitForTitle(Activity screen) {
		Jobs.waitFor(() -> screen.getTitle().toString().contains(" из "));
	}

	@Test
	public void eachKindListsItsMatchesWithCount() {
		Object[][] kinds = {
				{SearchResultActivity.class, "deal_type=1&obl_id=1&city[0]=1", "1", "1", 50, "50 из 60", "1016"},
				{SearchResultSFActivity2.class, "deal_type=2&obl_id=1&city[0]=1", "2", "1", 25, "25 из 30", "2003"},
				{SearchResultHRActivity.class, "deal_type=1&suburbian=yes&obl_id=2", "1", "2", 12, "12 из 12", "3006"},
				{SearchResultHSActivity.class, "deal_type=2&suburbian=yes&obl_id=2", "2", "2", 25, "25 из 28", "4020"},
				{SearchResultROActivity.class, "deal_type=1&offices=yes&obl_id=1", "1", "3", 10, "10 из 10", "5010"},
				{SearchResultSOActivity.class, "deal_type=2&offices=yes&obl_id=1", "2", "3", 6, "6 из 6", "6005"}};
		for (Object[] k : kinds) {
			@SuppressWarnings("unchecked")
			Activity screen = results((Class<? extends Activity>) k[0], (String) k[1], (String) k[2], (String) k[3]);
			waitForTitle(screen);
			ListView list = list(screen);
			assertEquals(k[5], screen.getTitle().toString());
			assertEquals(k[0].toString(), k[4], list.getAdapter().getCount());
			assertEquals(k[6], ((flat) list.getAdapter().getItem(0)).flat_id);
		}
	}

	@Test
	public void scrollingToTheLastRowLoadsTheNextPage() {
		Activity screen = FormsTest.search(Jobs.start(MainActivity.class, new Intent()));
		ListView list = list(screen);
		list.setSelection(list.getCount() - 1);
		Jobs.waitFor(() -> screen.getTitle().toString().equals("63 из 63"));
		assertEquals(63, list.getAdapter().getCount());
	}

	/** Searches on the form; the dialog that its result list shows. */
	static AlertDialog searchDialog(Activity form) {
		shadowOf(form).clickMenuItem(R.id.Search);
		Jobs.follow(form);
		Jobs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void searchWithoutMatchesSaysSo() {
		MainActivitySellHouse form = Jobs.start(MainActivitySellHouse.class, new Intent());
		FormsTest.type(form, R.id.editText3, "999999999");
		assertTrue(shadowOf(searchDialog(form)).getMessage().toString().startsWith("Поиск не дал результатов"));
	}

	@Test
	public void unreachableSiteSaysSo() {
		MainActivity form = Jobs.start(MainActivity.class, new Intent());
		// the connection fails: requests go through a proxy on the site's host at a port where nothing answers
		System.setProperty("http.proxyHost", Jobs.SITE.split("/")[2]);
		System.setProperty("http.proxyPort", "9");
		try {
			AlertDialog dialog = searchDialog(form);
			assertEquals("Что-то не так...", shadowOf(dialog).getTitle().toString());
			assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Не могу подключиться"));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void upClosesTheList() {
		Activity screen = FormsTest.search(Jobs.start(MainActivityRentOffice.class, new Intent()));
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void savedSearchIsStoredWithItsOptions() {
		Activity screen = results(SearchResultROActivity.class, "deal_type=1&offices=yes&obl_id=1", "1", "3");
		waitForTitle(screen);
		shadowOf(screen).clickMenuItem(R.id.add_to_favor);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editText)).setText("Офисы в Москве");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DbOpenHelper db = new DbOpenHelper(screen);
		Cursor c = db.getReadableDatabase().query("SavedSearch", new String[] {"url", "name", "extra1"}, null, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(CAT + "deal_type=1&offices=yes&obl_id=1", c.getString(0));
		assertEquals("Офисы в Москве", c.getString(1));
		String[] stored = c.getString(2).split("\\|\\|");
		assertEquals(Arrays.asList(options("1", "3")), Arrays.asList(stored));
		assertFalse(c.moveToNext());
		c.close();
		db.close();
	}

	@Test
	public void mapSearchShowsTheObjectsInView() {
		SearchMapActivity screen = Jobs.start(SearchMapActivity.class, new Intent().putExtra("options", options("1", "1")));
		GoogleMap map = Jobs.map(screen);
		// the user moves the map to a few flats east of the centre and zooms in
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.7547, 37.6360), 16));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Jobs.waitFor(() -> map.getMarkers().size() == 4);
		Set<String> titles = new HashSet<String>();
		for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
		assertEquals(new HashSet<String>(Arrays.asList("6-комн. 186 м2", "4-комн. 114 м2", "3-комн. 84 м2", "1-комн. 37 м2")), titles);
	}
}
