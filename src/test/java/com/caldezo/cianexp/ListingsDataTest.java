/*
 * Checks what the object pages of result rows show by driving the app as a user would. A form is
 * started and filled, FormsTest.search gives the results screen, and header() taps a row, follows
 * the intent to the object page and waits until that page's list has a child. Each test first
 * asserts the results title, so the rows it loops over or indexes are the ones it expects, then
 * reads trimmed texts out of the page header.
 */
package com.caldezo.cianexp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** What the object pages of a search's rows show, against what the form asked and the site's data. */
@RunWith(RobolectricTestRunner.class)
public class ListingsDataTest {

	/** Opens the result row's object page; its header once the page is filled. */
	private static View header(Activity results, int row) {
		// The click records an intent on the results screen and Jobs.follow consumes it, so a
		// later call for another row follows its own newer intent.
		shadowOf((ListView) results.findViewById(R.id.listView)).performItemClick(row);
		Activity page = Jobs.follow(results);
		ListView list = (ListView) page.findViewById(R.id.list);
		// Waiting for a laid-out child, not just for data, is what lets getChildAt(0) return the
		// header instead of null.
		Jobs.waitFor(() -> list.getChildCount() > 0);
		return list.getChildAt(0);
	}

	private static String text(View header, int id) {
		return ((TextView) header.findViewById(id)).getText().toString().trim();
	}

	@Test
	public void tickedOfficeTypesListOnlyObjectsOfThoseTypes() {
		MainActivityRentOffice form = Jobs.start(MainActivityRentOffice.class, new Intent());
		FormsTest.tick(form, 3, 8); // Общепит, Здание
		Activity results = FormsTest.search(form);
		// The title reads shown of total; asserting it pins the loop bound of four rows below.
		assertEquals("4 из 4", results.getTitle().toString());
		Set<String> types = new HashSet<String>();
		// A set keeps each type once, so the assertion below needs both ticked types present and
		// no other, whatever the split among the four rows.
		for (int row = 0; row < 4; row++) types.add(text(header(results, row), R.id.textView30)); // Тип помещения
		assertEquals(new HashSet<String>(Arrays.asList("Общепит", "Здание")), types);
	}

	@Test
	public void flatRentPageShowsItsTermsAndCommission() {
		MainActivity form = Jobs.start(MainActivity.class, new Intent());
		FormsTest.type(form, R.id.editText3, "186000");
		FormsTest.type(form, R.id.editText4, "188000");
		Activity results = FormsTest.search(form);
		// Two rows result; the asserts below rely on row 0 being the object with no commission and
		// row 1 the one with it.
		assertEquals("2 из 2", results.getTitle().toString());
		View without = header(results, 0); // 1016, no commission
		assertEquals("предоплата 1 мес., депозит 188 000 руб.", text(without, R.id.textView25)); // Условия
		assertEquals("комиссия 0%", text(without, R.id.textView17)); // Комиссия
		View with = header(results, 1); // 1023
		assertEquals("предоплата 3 мес., депозит 93 000 руб.", text(with, R.id.textView25));
		assertEquals("комиссия 100%", text(with, R.id.textView17));
	}
}
