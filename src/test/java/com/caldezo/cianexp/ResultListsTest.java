package com.caldezo.cianexp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ResultListsTest {

	static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.listView);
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
		System.setProperty("https.proxyHost", Jobs.SITE.split("/")[2]);
		System.setProperty("https.proxyPort", "9");
		try {
			AlertDialog dialog = searchDialog(form);
			assertEquals("Что-то не так...", shadowOf(dialog).getTitle().toString());
			assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Не могу подключиться"));
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	@Test
	public void upClosesTheList() {
		Activity screen = FormsTest.search(Jobs.start(MainActivityRentOffice.class, new Intent()));
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.isFinishing());
	}
}
