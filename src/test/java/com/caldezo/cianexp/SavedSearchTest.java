/*
 * Tests saved searches from end to end: saving from a result list's menu, listing them from any
 * form, and running, editing or deleting them by long-press. insert writes straight into the
 * SavedSearch table, giving rows that carry only a name and URL. Editing from another kind of form
 * starts the form that owns the search; editing from the same kind refills the form in place. Both
 * are checked by comparing the rebuilt search URL with the saved one. SlipsTest reuses save,
 * savedSearches and longPress.
 */
package com.caldezo.cianexp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Saved searches: saved from a result list, run, edited and deleted from any form's list. */
@RunWith(RobolectricTestRunner.class)
public class SavedSearchTest {

	/** Searches on the form and saves the search under the name from the result list's menu; the saved URL. */
	static String save(Activity form, String name) {
		Activity result = FormsTest.search(form);
		shadowOf(result).clickMenuItem(R.id.add_to_favor);
		// The name prompt is the latest dialog after the menu click.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The returned URL is the one the result list was started with.
		return result.getIntent().getStringExtra("ed_summ_url");
	}

	static void insert(Activity form, String name, String url) {
		ContentValues row = new ContentValues();
		row.put("name", name);
		row.put("url", url);
		SQLiteDatabase db = new DbOpenHelper(form).getWritableDatabase();
		db.insert("SavedSearch", null, row);
		db.close();
	}

	/** Opens the form's saved-search list. */
	static ListView savedSearches(Activity form) {
		// Idles before and after, so the menu's dialog and its list rows exist.
		FormsTest.idle();
		shadowOf(form).clickMenuItem(R.id.SearchList);
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		FormsTest.idle();
		return list;
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		// The list's items are the saved names as Strings.
		for (int i = 0; i < list.getCount(); i++) names.add((String) list.getItemAtPosition(i));
		return names;
	}

	/** Long-presses the row and picks the context menu item. */
	static void longPress(ListView list, int row, String item) {
		// Uses the child view, so row must be among the list's visible children.
		list.getChildAt(row).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItemAtPosition(i).toString().equals(item)) items.performItemClick(items.getChildAt(i), i, i);
		FormsTest.idle();
	}

	@Test
	public void savedSearchRunsFromAnotherFormAndEditBringsItsFormBack() {
		MainActivitySellFlat flats = Jobs.start(MainActivitySellFlat.class, new Intent());
		FormsTest.select(flats, R.id.spinner4, 2); // Новостройки
		FormsTest.type(flats, R.id.editText3, "20000000");
		String url = save(flats, "Новостройки от 20 млн");

		MainActivityRentHouse houses = Jobs.start(MainActivityRentHouse.class, new Intent());
		ListView list = savedSearches(houses);
		assertEquals(List.of("Новостройки от 20 млн"), names(list));
		// Runs a flat-sale search from the house-rent form.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity result = Jobs.follow(houses);
		// The result screen follows the saved search's kind, not the form it was run from.
		assertEquals(SearchResultSFActivity2.class, result.getClass());
		Jobs.waitFor(() -> result.getTitle().toString().contains(" из "));
		assertEquals("7 из 7", result.getTitle().toString());

		longPress(savedSearches(houses), 0, "Редактировать");
		MainActivitySellFlat edited = Jobs.follow(houses);
		// Two seconds of simulated time let the edited form apply the saved options.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("20000000", FormsTest.text(edited, R.id.editText3));
		assertEquals(2, ((Spinner) edited.findViewById(R.id.spinner4)).getSelectedItemPosition());
		assertEquals(url, FormsTest.searchIntent(edited).getStringExtra("ed_summ_url"));
	}

	@Test
	public void editOfTheFormsOwnSavedSearchRefillsItInPlace() {
		MainActivityRentOffice form = Jobs.start(MainActivityRentOffice.class, new Intent());
		FormsTest.tick(form, 0, 2); // Офис, Склад
		FormsTest.type(form, R.id.editText4, "300000");
		String url = save(form, "Офисы и склады");
		// The form is changed after saving, so the in-place edit must bring back the saved values.
		FormsTest.tick(form, 0); // changed since
		FormsTest.type(form, R.id.editText4, "");

		longPress(savedSearches(form), 0, "Редактировать");
		// No activity is started; the edit refills this form.
		assertNull(shadowOf(form).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("300000", FormsTest.text(form, R.id.editText4));
		assertEquals(url, FormsTest.searchIntent(form).getStringExtra("ed_summ_url"));
	}

	@Test
	public void deletedSavedSearchLeavesTheList() {
		MainActivity form = Jobs.start(MainActivity.class, new Intent());
		insert(form, "Первый", Jobs.SITE + "cat.php?deal_type=1&obl_id=1");
		insert(form, "Второй", Jobs.SITE + "cat.php?deal_type=2&obl_id=1");
		longPress(savedSearches(form), 0, "Удалить");
		assertEquals(List.of("Второй"), names(savedSearches(form)));
	}

	@Test
	public void searchSavedWithoutOptionsCannotBeEditedButStillRuns() {
		MainActivity form = Jobs.start(MainActivity.class, new Intent());
		// A row with only a name and URL, as saved without options.
		insert(form, "Старый", Jobs.SITE + "cat.php?deal_type=2&offices=yes&obl_id=1");
		longPress(savedSearches(form), 0, "Редактировать");
		assertEquals("Редактирование доступно только для запросов сохраненных начиная с версии 0.8.6.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(form).peekNextStartedActivity());

		ListView list = savedSearches(form);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent run = shadowOf(form).peekNextStartedActivity();
		// Such a search runs with the options array of the form it is started from.
		assertArrayEquals(form.options, run.getStringArrayExtra("options"));
		Activity result = Jobs.follow(form);
		// The result screen is picked from the URL's deal type and offices flag.
		assertEquals(SearchResultSOActivity.class, result.getClass());
		Jobs.waitFor(() -> result.getTitle().toString().contains(" из "));
		assertEquals("6 из 6", result.getTitle().toString());
	}
}
