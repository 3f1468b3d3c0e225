/*
 * Covers several form and list behaviours. The map area drawn in MapAreaChooser must be sent or
 * dropped as it is drawn, cleared, outlived by a region change or carried through rotation, and a
 * saved search with an area must reopen with it. Rotated result lists must keep their count and
 * load more, house searches edited from another form must keep their options, and a withdrawn
 * favourite must be marked inactive. chooseArea is the shared step: it opens the chooser from the
 * menu, draws or clears, confirms and delivers the result to the form.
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
import android.os.Looper;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SlipsTest {

	static void chooseArea(Activity form, boolean draw) {
		shadowOf(form).clickMenuItem(R.id.polygon);
		MapAreaChooser chooser = Jobs.follow(form);
		// true draws the test area; false clears the map, so confirming returns no area.
		if (draw) {
			Jobs.drawArea(chooser);
		} else {
			shadowOf(chooser).clickMenuItem(R.id.ClearMap);
		}
		shadowOf(chooser).clickMenuItem(R.id.Ok);
		Jobs.deliver(form, chooser);
	}

	@Test
	public void clearedAreaIsNoLongerSent() {
		MainActivityRentHouse form = Jobs.start(MainActivityRentHouse.class, new Intent());
		chooseArea(form, true);
		assertTrue(FormsTest.searchIntent(form).getStringExtra("ed_summ_url").contains("&in_polygon[1]=37.5_55.7,37.5_55.8,37.7_55.8"));
		chooseArea(form, false);
		assertFalse(FormsTest.searchIntent(form).getStringExtra("ed_summ_url").contains("in_polygon"));
	}

	@Test
	public void houseFormsSendNoAreaAfterARegionChangeOrAClearedArea() {
		for (Class<? extends Activity> kind : List.of(MainActivityRentHouse.class, MainActivitySellHouse.class)) {
			Activity form = Jobs.start(kind, new Intent());
			chooseArea(form, true);
			assertTrue(FormsTest.searchIntent(form).getStringExtra("ed_summ_url").contains("&in_polygon[1]="));
			// Changing the region must drop the area drawn for the former one.
			FormsTest.select(form, R.id.spinner, 2); // Московская область
			assertFalse(kind.getName(), FormsTest.searchIntent(form).getStringExtra("ed_summ_url").contains("in_polygon"));
			chooseArea(form, true);
			// Drawing and then clearing must leave no area.
			chooseArea(form, false);
			assertFalse(kind.getName(), FormsTest.searchIntent(form).getStringExtra("ed_summ_url").contains("in_polygon"));
		}
	}

	@Test
	public void areaChosenBeforeRotationIsStillSent() {
		for (Class<? extends Activity> kind : List.of(MainActivityRentHouse.class, MainActivitySellHouse.class)) {
			Activity form = Jobs.start(kind, new Intent());
			chooseArea(form, true);
			// The search intent is read from the recreated form, so the area must come from saved
			// state.
			assertTrue(FormsTest.searchIntent(FormsTest.rotate(form)).getStringExtra("ed_summ_url").contains("&in_polygon[1]=37.5_55.7,37.5_55.8,37.7_55.8"));
		}
	}

	@Test
	public void houseRentSearchSavedWithAnAreaShowsItWhenEditedInPlace() {
		MainActivityRentHouse form = Jobs.start(MainActivityRentHouse.class, new Intent());
		chooseArea(form, true);
		SavedSearchTest.save(form, "С областью");
		// The area is cleared after saving, so only the saved search can bring it back.
		chooseArea(form, false);
		SavedSearchTest.longPress(SavedSearchTest.savedSearches(form), 0, "Редактировать");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The polygon menu item's title shows how many areas are selected.
		assertEquals("Выделено областей: 1", FormsTest.menuTitle(form, R.id.polygon));
	}

	@Test
	public void rotatedResultListKeepsItsCountAndAddsTheNextPage() {
		MainActivitySellHouse houses = Jobs.start(MainActivitySellHouse.class, new Intent());
		// Set before the loop, so this house search has 28 results and a first page of 25.
		FormsTest.select(houses, R.id.spinner, 2); // Московская область
		// form, rows of the first page, results
		Object[][] searches = {{Jobs.start(MainActivity.class, new Intent()), 50, 63},
				{Jobs.start(MainActivitySellFlat.class, new Intent()), 25, 30}, {houses, 25, 28}};
		for (Object[] s : searches) {
			// The rotation comes after the first page has loaded.
			Activity list = FormsTest.rotate(FormsTest.search((Activity) s[0]));
			assertEquals(s[1] + " из " + s[2], list.getTitle().toString());
			ListView rows = list.findViewById(R.id.listView);
			rows.setSelection(rows.getCount() - 1);
			// After rotation the next page must still load and raise the title to the full count.
			Jobs.waitFor(() -> list.getTitle().toString().equals(s[2] + " из " + s[2]));
			assertEquals(s[2], rows.getCount());
		}
	}

	@Test
	public void houseSearchesEditedFromAnotherFormKeepTheirRecencyAndBuildingTypes() {
		List<String> urls = new ArrayList<String>();
		for (Class<? extends Activity> kind : List.of(MainActivityRentHouse.class, MainActivitySellHouse.class)) {
			Activity form = Jobs.start(kind, new Intent());
			// Opens the extended options, where the recency spinner is.
			form.findViewById(R.id.textView2).performClick(); // Расширенный поиск >>
			FormsTest.select(form, R.id.spinner3, 15); // за сутки
			FormsTest.tick(form, 0, 2); // Дом, Таунхаус
			urls.add(SavedSearchTest.save(form, "За сутки"));
		}
		for (String url : urls) {
			MainActivity flats = Jobs.start(MainActivity.class, new Intent());
			// Relies on the rows being listed in save order, so each URL's index is its row.
			SavedSearchTest.longPress(SavedSearchTest.savedSearches(flats), urls.indexOf(url), "Редактировать");
			Activity edited = Jobs.follow(flats);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			// The form started by the edit must rebuild exactly the saved URL.
			assertEquals(url, FormsTest.searchIntent(edited).getStringExtra("ed_summ_url"));
		}
	}

	@Test
	public void withdrawnListingInHouseSaleFavouritesIsMarkedWithdrawn() {
		MainActivitySellHouse form = Jobs.start(MainActivitySellHouse.class, new Intent());
		Utils.add_to_saledb(form, "SavedSaleHouse", "4029", "1 000 000", "", "", "", "", "", "", "", "", "", "", "", "", "", "true", "true");
		FullHouseSaleActivity screen = Jobs.start(FullHouseSaleActivity.class, new Intent().putExtra("flat_id", "4029"));
		// The screen's title changes once the site reports the listing withdrawn.
		Jobs.waitFor(() -> "Объявление снято".equals(screen.getTitle().toString()));
		Cursor row = new DbOpenHelper(form).getReadableDatabase().rawQuery("SELECT active FROM SavedSaleHouse WHERE flat_id = ?", new String[] {"4029"});
		row.moveToFirst();
		// The favourite row's active column holds the string false afterwards.
		assertEquals("false", row.getString(0));
	}
}
