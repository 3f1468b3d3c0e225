/*
 * Drives the six search forms through their menus and widgets. Small helpers set spinners, text
 * fields and the multi-select dialog, idling the main looper so listeners run. searchIntent only
 * captures the intent that Search sends. search follows that intent to the result screen and waits
 * for the "N из M" title of a loaded first page. rotate recreates a screen through the Robolectric
 * controller that started it, so its state goes through save and restore.
 */
package com.caldezo.cianexp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** The six search forms: search, dropdown, logout, about, map search, rotation, reopening the last form. */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void select(Activity form, int spinner, int position) {
		((Spinner) form.findViewById(spinner)).setSelection(position);
		idle();
	}

	static void type(Activity form, int field, String text) {
		((TextView) form.findViewById(field)).setText(text);
	}

	static String text(Activity form, int field) {
		return ((TextView) form.findViewById(field)).getText().toString();
	}

	/** Ticks items of the form's multi-select (rooms, building or office types) and confirms. */
	static void tick(Activity form, int... items) {
		form.findViewById(R.id.multi_spin).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		// Each click toggles the item through the dialog's list as a tap would, so an index given
		// twice ends unticked.
		for (int i : items) list.performItemClick(list, i, i);
		// OK cancels the dialog, and the cancel is what reports the choice to the form; the idle
		// delivers it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The intent that Search on the form sends. */
	static Intent searchIntent(Activity form) {
		shadowOf(form).clickMenuItem(R.id.Search);
		// getNextStartedActivity removes the recorded intent, so each call needs its own Search
		// click.
		return shadowOf(form).getNextStartedActivity();
	}

	/** Search on the form; the result list once its first page is in. */
	static Activity search(Activity form) {
		shadowOf(form).clickMenuItem(R.id.Search);
		Activity result = Jobs.follow(form);
		Jobs.waitFor(() -> result.getTitle().toString().contains(" из "));
		return result;
	}

	static void assertFound(Activity form, Class<?> list, String title, int rows) {
		Activity result = search(form);
		assertEquals(list, result.getClass());
		assertEquals(title, result.getTitle().toString());
		assertEquals(rows, ((ListView) result.findViewById(R.id.listView)).getCount());
	}

	/** Turns the device: the screen is made anew from the state it saved. */
	static <T extends Activity> T rotate(T screen) {
		// The controller that built the screen sits in a private field of its shadow; recreate()
		// saves state, destroys the screen and returns a new instance.
		ActivityController<T> controller = ReflectionHelpers.getField(shadowOf(screen), "controller");
		return controller.recreate().get();
	}

	static String menuTitle(Activity form, int item) {
		return Jobs.menu(form).findItem(item).getTitle().toString();
	}

	@Test
	public void eachFormSearchOpensItsResultListWithTheMatchingRows() {
		MainActivity flatRent = Jobs.start(MainActivity.class, new Intent());
		tick(flatRent, 2); // 2-комнатная
		assertFound(flatRent, SearchResultActivity.class, "23 из 23", 23);

		MainActivitySellFlat flatSale = Jobs.start(MainActivitySellFlat.class, new Intent());
		// Новостройки adds "&object_type=2" from MainActivitySellFlat's sel_type_ids.
		select(flatSale, R.id.spinner4, 2); // Новостройки
		assertFound(flatSale, SearchResultSFActivity2.class, "12 из 12", 12);

		MainActivityRentHouse houseRent = Jobs.start(MainActivityRentHouse.class, new Intent());
		select(houseRent, R.id.spinner, 2); // Московская область
		tick(houseRent, 0); // Дом
		assertFound(houseRent, SearchResultHRActivity.class, "7 из 7", 7);

		MainActivitySellHouse houseSale = Jobs.start(MainActivitySellHouse.class, new Intent());
		select(houseSale, R.id.spinner, 2); // 28 there, 25 a page
		assertFound(houseSale, SearchResultHSActivity.class, "25 из 28", 25);

		MainActivityRentOffice officeRent = Jobs.start(MainActivityRentOffice.class, new Intent());
		// Positions 0 and 2 map to office_codes "1" and "3", giving
		// "&office_type[0]=1&office_type[1]=3".
		tick(officeRent, 0, 2); // Офис, Склад
		assertFound(officeRent, SearchResultROActivity.class, "3 из 3", 3);

		MainActivitySellOffice officeSale = Jobs.start(MainActivitySellOffice.class, new Intent());
		officeSale.findViewById(R.id.textView2).performClick(); // Расширенный поиск >>
		// Position 1 sends "&b_type[1]=1" from sel_type_ids.
		select(officeSale, R.id.spinner4, 1); // Бизнес-центр
		assertFound(officeSale, SearchResultSOActivity.class, "3 из 3", 3);
	}

	@Test
	public void dropdownSwitchesFormAndHandsTheLoadedSetOn() {
		MainActivitySellFlat flats = Jobs.start(MainActivitySellFlat.class, new Intent());
		select(flats, R.id.spinner, 2); // Московская область
		type(flats, R.id.editText3, "20000000");
		String[] set = searchIntent(flats).getStringArrayExtra("options");
		// The options the flat sale Search sent are reused as a loaded set with slot 31 changed.
		// The office form must leave its region spinner at 0 and, when switched to entry 1, finish
		// and open the flat sale form with the price restored.
		set[31] = "TRUE";

		// a set of another form is not applied, only handed on
		MainActivityRentOffice offices = Jobs.start(MainActivityRentOffice.class, new Intent().putExtra("options_loaded", set));
		assertEquals(0, ((Spinner) offices.findViewById(R.id.spinner)).getSelectedItemPosition());
		offices.getActionBar().setSelectedNavigationItem(1);
		idle();
		assertTrue(offices.isFinishing());
		MainActivitySellFlat back = Jobs.follow(offices);
		// Runs two seconds of delayed main-thread work before the price field is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("20000000", text(back, R.id.editText3));
		assertEquals(1, back.getActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void logoutRetitlesTheMenuAndEndsTheSession() {
		LoginTest.logIn("ivan", "qwerty");
		MainActivitySellFlat form = Jobs.start(MainActivitySellFlat.class, new Intent());
		assertEquals("Разлогиниться", menuTitle(form, R.id.login1));
		String[] cookie = LoginUtils.get_cookie(form);
		String id = LoginUtils.get_id(form);
		Jobs.menu(form).performIdentifierAction(R.id.login1, 0);
		assertEquals("Войти", menuTitle(form, R.id.login1));
		assertEquals("false", LoginUtils.login_state(form));
		// The session's end on the site is checked by polling is_loged with the saved cookie and
		// id until it answers "false".
		Jobs.waitFor(() -> LoginUtils.is_loged(cookie, id).equals("false"));
	}

	@Test
	public void aboutShowsTheVersion() {
		for (Class<? extends Activity> kind : List.of(MainActivity.class, MainActivityRentHouse.class, MainActivitySellHouse.class)) {
			Activity form = Jobs.start(kind, new Intent());
			shadowOf(form).clickMenuItem(R.id.about);
			AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(about.isShowing());
			assertTrue(shadowOf(about).getMessage().toString().startsWith("v 1.0 by "));
			about.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // OK
		}
	}

	@Test
	public void mapSearchGetsTheFormsFilters() {
		for (Class<? extends Activity> kind : List.of(MainActivity.class, MainActivityRentHouse.class, MainActivitySellHouse.class)) {
			Activity form = Jobs.start(kind, new Intent());
			select(form, R.id.spinner, 2); // Московская область
			type(form, R.id.editText3, "30000");
			shadowOf(form).clickMenuItem(R.id.SearchMap);
			Intent map = shadowOf(form).getNextStartedActivity();
			assertEquals(SearchMapActivity.class.getName(), map.getComponent().getClassName());
			String[] options = map.getStringArrayExtra("options");
			// On each of the three forms, slot 2 carries the region position and slot 12 the typed
			// price followed by "::0".
			assertEquals(kind + "", "2", options[2]);
			assertEquals(kind + "", "30000::0", options[12]);
		}
	}

	@Test
	public void rotationKeepsTheFieldsAndTheSearch() {
		for (Class<? extends Activity> kind : List.of(MainActivity.class, MainActivityRentHouse.class, MainActivitySellHouse.class)) {
			Activity form = Jobs.start(kind, new Intent());
			select(form, R.id.spinner, 2); // Московская область
			tick(form, 2); // a room or building kind
			type(form, R.id.editText3, "30000");
			form.findViewById(R.id.textView2).performClick(); // Расширенный поиск >>
			select(form, R.id.spinner3, 15); // за сутки
			// The summary URL taken before turning must come back identical afterwards, so every
			// filter, the extended ones included, survives save and restore.
			String url = searchIntent(form).getStringExtra("ed_summ_url");
			Activity turned = rotate(form);
			idle();
			assertEquals("30000", text(turned, R.id.editText3));
			assertEquals(kind.getName(), url, searchIntent(turned).getStringExtra("ed_summ_url"));
		}
	}

	@Test
	public void launcherReopensTheFormLeftLast() {
		MainActivityRentOffice form = Jobs.start(MainActivityRentOffice.class, new Intent());
		form.onBackPressed();
		MainActivity launcher = Jobs.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		idle();
		// A bare ACTION_MAIN start of MainActivity must start the form left last and finish
		// itself.
		assertEquals(MainActivityRentOffice.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		assertTrue(launcher.isFinishing());
	}
}
