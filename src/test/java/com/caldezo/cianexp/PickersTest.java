/*
 * Drives the locality picker (NPSelectActivity) and the street picker (STRSelectActivity) from the
 * search forms, then checks what the form shows and sends. The steps are: open or follow the
 * picker, type a query, tick found rows, add them to the selected page, press back, and hand the
 * result to the form with Jobs.deliver. search waits for the delayed lookup's rows, add ticks rows
 * and presses add, and selected reads the chosen page. Later tests cover clearing, adding a name
 * twice, recreation after rotation and after the process ends, and that found rows reach the list
 * on the main thread.
 */
package com.caldezo.cianexp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {

	/** Types into the picker's search field and waits until the site's matches are listed. */
	static void search(Activity picker, String text, String... found) {
		((EditText) picker.findViewById(R.id.et)).setText(text);
		// the search starts a second after the last key
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView list = (ListView) picker.findViewById(R.id.list);
		// found is joined with a trailing newline to match the one-row-per-line text checked
		// elsewhere; with no names the expected text is a lone newline.
		Jobs.waitFor(() -> Jobs.texts(list).equals(String.join("\n", found) + "\n"));
	}

	/** Ticks the listed rows and presses the search page's add button. */
	static void add(Activity picker, int... rows) {
		ListView list = (ListView) picker.findViewById(R.id.list);
		// Each click toggles that row's tick; positions count from 0 in the search results list.
		for (int row : rows) shadowOf(list).performItemClick(row);
		picker.findViewById(R.id.testbutton).performClick();
		// Runs the posted UI work so the selected page reflects the add before the caller reads
		// it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String selected(Activity picker) {
		// The selected page has its own list, R.id.listView, separate from the results list
		// R.id.list.
		return Jobs.texts(picker.findViewById(R.id.listView));
	}

	static ArrayList<String> names(Intent result) {
		ArrayList<String> names = new ArrayList<String>();
		// Only each NasPunkt's name is kept, in the extra's order, so tests compare against plain
		// name lists.
		for (NasPunkt np : result.<NasPunkt>getParcelableArrayListExtra("selNP")) names.add(np.name);
		return names;
	}

	static String shown(Activity form, int spinner) {
		// Idles first so a selection that an activity result set on the spinner has been applied.
		shadowOf(Looper.getMainLooper()).idle();
		return ((Spinner) form.findViewById(spinner)).getSelectedItem().toString();
	}

	/** Starts the picker the form asked for last with its own copy of the form's list, as a device gives it. */
	static <T extends Activity> T open(Activity form, int picker) {
		form.findViewById(picker).performClick();
		Intent next = shadowOf(form).getNextStartedActivity();
		// new ArrayList copies only the list; the NasPunkt elements are the same objects.
		next.putParcelableArrayListExtra("selNP", new ArrayList<NasPunkt>(next.<NasPunkt>getParcelableArrayListExtra("selNP")));
		// getNextStartedActivity already took the click's intent off Robolectric's queue, so the
		// edited intent started here is the next one in it.
		form.startActivity(next);
		return Jobs.follow(form);
	}

	@Test
	public void citiesTypedInTheLocalityPickerComeBackToTheForm() {
		MainActivityRentHouse form = Jobs.start(MainActivityRentHouse.class, new Intent());
		((Spinner) form.findViewById(R.id.spinner)).setSelection(2); // Московская область, obl_id 2
		// Lets the region spinner's listener run before the locality picker is opened.
		shadowOf(Looper.getMainLooper()).idle();
		form.findViewById(R.id.multi_spin4).performClick();
		NPSelectActivity picker = Jobs.follow(form);
		search(picker, "т", "Мытищи", "Истра");
		add(picker, 0, 1);
		// After an add the pager turns to the selected page, at index 1.
		assertEquals(1, ((ViewPager) picker.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("Мытищи\nИстра\n", selected(picker));
		picker.onBackPressed();
		Intent result = shadowOf(picker).getResultIntent();
		// The result carries the picker's tag and the obl_id it was started with.
		assertEquals("NP-SELECT", result.getStringExtra("activity"));
		assertEquals("2", result.getStringExtra("obl_id"));
		assertEquals(Arrays.asList("Мытищи", "Истра"), names(result));
		Jobs.deliver(form, picker);
		// The multi-select spinner shows each chosen name followed by a tab.
		assertEquals("Мытищи\tИстра\t", shown(form, R.id.multi_spin4));
		FormsTest.assertFound(form, SearchResultHRActivity.class, "6 из 6", 6);
	}

	@Test
	public void streetsOfTheFormsOneCityComeBackToTheForm() {
		// a saved search reopened on the form: one city, Санкт-Петербург, and one of its streets
		String[] options = new String[32];
		// The 32 options are positional; only the slots used here are set, and the rest hold the
		// string NULL.
		Arrays.fill(options, "NULL");
		options[0] = "1";
		options[1] = "2";
		options[2] = "1";
		// Place entries are written as id::name followed by two commas.
		options[3] = "11622::Санкт-Петербург,,";
		options[4] = "11704::ул. Садовая,,";
		options[31] = "TRUE";
		MainActivityRentHouse form = Jobs.start(MainActivityRentHouse.class, new Intent().putExtra("options_loaded", options));
		// A second of simulated time lets posted and delayed work from loading the options run
		// before the street spinner is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(form.findViewById(R.id.multi_spin5).isEnabled());
		form.findViewById(R.id.multi_spin5).performClick();
		STRSelectActivity picker = Jobs.follow(form);
		assertEquals("ул. Садовая\n", selected(picker));
		// Three streets match; rows 0 and 2 are added, so the middle one stays out of the
		// selection.
		search(picker, "ский", "Невский пр-т", "Лиговский пр-т", "Московский пр-т");
		add(picker, 0, 2);
		assertEquals("ул. Садовая\nНевский пр-т\nМосковский пр-т\n", selected(picker));
		picker.onBackPressed();
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("STR-SELECT", result.getStringExtra("activity"));
		// For the street picker obl_id carries the city's id, 11622 from the options, not a
		// region.
		assertEquals("11622", result.getStringExtra("obl_id"));
		Jobs.deliver(form, picker);
		assertEquals("ул. Садовая\tНевский пр-т\tМосковский пр-т\t", shown(form, R.id.multi_spin5));
	}

	@Test
	public void oneLocalityKeepsItsStreetPickerAfterRotation() {
		// Each of the three forms with a locality picker runs the same steps.
		for (Class<? extends Activity> kind : List.of(MainActivityRentHouse.class, MainActivitySellHouse.class, MainActivity.class)) {
			Activity form = Jobs.start(kind, new Intent());
			FormsTest.select(form, R.id.spinner, 2); // Московская область
			form.findViewById(R.id.multi_spin4).performClick();
			NPSelectActivity picker = Jobs.follow(form);
			search(picker, "т", "Мытищи", "Истра");
			add(picker, 0);
			picker.onBackPressed();
			Jobs.deliver(form, picker);
			// rotate gives the recreated form; its street spinner must be enabled from the saved
			// locality alone.
			Activity turned = FormsTest.rotate(form);
			FormsTest.idle();
			assertTrue(turned.findViewById(R.id.multi_spin5).isEnabled());
			turned.findViewById(R.id.multi_spin5).performClick();
			assertEquals("7", shadowOf(turned).getNextStartedActivity().getStringExtra("obl_id")); // Мытищи
		}
	}

	@Test
	public void selectedPageKeepsTheStartingChoiceMergesByNameAndClears() {
		// The picker is started directly with one city already chosen, as a form passes it.
		ArrayList<NasPunkt> chosen = new ArrayList<NasPunkt>();
		chosen.add(new NasPunkt(0, "7", "2", "Мытищи"));
		NPSelectActivity picker = Jobs.start(NPSelectActivity.class, new Intent()
				.putParcelableArrayListExtra("selNP", chosen).putExtra("obl_id", "2").putExtra("mode", "cities"));
		assertEquals("Мытищи\n", selected(picker));
		search(picker, "и", "Химки", "Мытищи", "Одинцово", "Истра");
		// Rows 0 and 1 are Химки and Мытищи; Мытищи is already selected, so only Химки is
		// appended.
		add(picker, 0, 1);
		assertEquals("Мытищи\nХимки\n", selected(picker));
		// the add cleared the ticks; adding Химки once more does not list it twice
		add(picker, 0);
		assertEquals("Мытищи\nХимки\n", selected(picker));
		// R.id.button empties the selected page.
		picker.findViewById(R.id.button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", selected(picker));
		picker.onBackPressed();
		// After clearing, the result still holds the list extra, but it is empty.
		assertTrue(shadowOf(picker).getResultIntent().getParcelableArrayListExtra("selNP").isEmpty());
	}

	@Test
	public void streetsOfTheFormerLocalityAreDroppedWhenAnotherIsChosen() {
		for (Class<? extends Activity> kind : List.of(MainActivityRentHouse.class, MainActivitySellHouse.class, MainActivity.class)) {
			Activity form = Jobs.start(kind, new Intent());
			FormsTest.select(form, R.id.spinner, 2); // Московская область
			// open gives the picker its own list, so changes there cannot reach the form's list
			// before the result is delivered.
			Activity picker = open(form, R.id.multi_spin4);
			search(picker, "т", "Мытищи", "Истра");
			add(picker, 0);
			picker.onBackPressed();
			Jobs.deliver(form, picker);
			picker = open(form, R.id.multi_spin5);
			search(picker, "Мира", "ул. Мира");
			add(picker, 0);
			picker.onBackPressed();
			Jobs.deliver(form, picker);
			// The chosen street is sent in the search URL by its id.
			assertTrue(FormsTest.searchIntent(form).getStringExtra("ed_summ_url").contains("&street[0]=701"));
			picker = open(form, R.id.multi_spin4);
			// Clears the first locality before choosing the other one.
			picker.findViewById(R.id.button).performClick();
			search(picker, "т", "Мытищи", "Истра");
			// Row 1 is Истра, not the locality whose street was chosen.
			add(picker, 1);
			picker.onBackPressed();
			Jobs.deliver(form, picker);
			// The street spinner is back to its placeholder with no streets.
			assertEquals("Улица\t", shown(form, R.id.multi_spin5));
			// The form's class name labels which form failed.
			assertFalse(kind.getName(), FormsTest.searchIntent(form).getStringExtra("ed_summ_url").contains("street"));
		}
	}

	/**
	 * Builds a picker's starting intent with a one-item choice for the given obl_id.
	 */
	static Intent starting(String obl_id, NasPunkt choice) {
		ArrayList<NasPunkt> chosen = new ArrayList<NasPunkt>();
		chosen.add(choice);
		return new Intent().putParcelableArrayListExtra("selNP", chosen).putExtra("obl_id", obl_id);
	}

	/** The picker made anew, as after its process ended, from the state it saved and its starting intent. */
	static <T extends Activity> ActivityController<T> restore(ActivityController<T> picker, Intent starting) {
		Bundle state = new Bundle();
		picker.saveInstanceState(state);
		// The new activity gets the same class and starting intent plus the saved bundle, so only
		// the saved state can carry choices made after start.
		return Robolectric.buildActivity((Class<T>) picker.get().getClass(), starting).setup(state);
	}

	@Test
	public void pickerRestoredAfterItsProcessEndedKeepsTheChoiceMadeSince() {
		// Each row: picker class, obl_id, starting choice, query, expected matches.
		Object[][] pickers = {{NPSelectActivity.class, "2", new NasPunkt(0, "7", "2", "Мытищи"), "и", new String[] {"Химки", "Мытищи", "Одинцово", "Истра"}},
				{STRSelectActivity.class, "7", new NasPunkt(0, "701", "7", "ул. Мира"), "пр", new String[] {"Олимпийский пр-т"}}};
		for (Object[] p : pickers) {
			Class<? extends Activity> kind = (Class<? extends Activity>) p[0];
			ActivityController<? extends Activity> picker = Robolectric.buildActivity(kind, starting((String) p[1], (NasPunkt) p[2])).setup();
			search(picker.get(), (String) p[3], (String[]) p[4]);
			add(picker.get(), 0);
			// The expected selection is the starting choice followed by the first match.
			String chosen = ((NasPunkt) p[2]).name + "\n" + ((String[]) p[4])[0] + "\n";
			assertEquals(chosen, selected(picker.get()));
			picker = restore(picker, starting((String) p[1], (NasPunkt) p[2]));
			assertEquals(chosen, selected(picker.get()));
			picker.get().findViewById(R.id.button).performClick();
			// The clear is checked after a second recreation, so an emptied selection must also
			// survive the saved state.
			picker = restore(picker, starting((String) p[1], (NasPunkt) p[2]));
			assertEquals("", selected(picker.get()));
			picker.get().onBackPressed();
			assertTrue(kind.getName(), shadowOf(picker.get()).getResultIntent().getParcelableArrayListExtra("selNP").isEmpty());
		}
	}

	@Test
	public void foundRowsReachTheListOnlyOnTheMainThread() throws InterruptedException {
		// One picker of each kind, each started with a chosen place.
		for (Activity picker : List.of(Jobs.start(NPSelectActivity.class, starting("2", new NasPunkt(0, "7", "2", "Мытищи"))),
				Jobs.start(STRSelectActivity.class, starting("7", new NasPunkt(0, "701", "7", "ул. Мира"))))) {
			((EditText) picker.findViewById(R.id.et)).setText("и");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the search starts
			// the site has answered once the task hands its result to the main thread, which has not run since
			for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
			ListView list = (ListView) picker.findViewById(R.id.list);
			// The result is posted but not yet run, so the ListView's count must still equal its
			// adapter's. This holds only if the rows are not changed off the main thread.
			assertEquals(list.getCount(), list.getAdapter().getCount());
			// The posted result then delivers the rows.
			Jobs.waitFor(() -> list.getCount() > 0);
		}
	}
}
