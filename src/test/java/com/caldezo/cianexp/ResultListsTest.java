/*
 * Exercises the search result lists. It covers loading the next page when the last row is
 * selected, the dialogs for no matches and for an unreachable site, and keeping rows when a later
 * page fails. It also covers closing with Up, reading thousands-separated counts from a local HTTP
 * server, and rotating while a page loads. Network failure is made by pointing the JVM's https
 * proxy properties at a port where nothing answers, cleared in finally so later requests reach the
 * site again. The title "shown из total" serves throughout as the list's load state.
 */
package com.caldezo.cianexp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BiFunction;

@RunWith(RobolectricTestRunner.class)
public class ResultListsTest {

	static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.listView);
	}

	@Test
	public void scrollingToTheLastRowLoadsTheNextPage() {
		Activity screen = FormsTest.search(Jobs.start(MainActivity.class, new Intent()));
		ListView list = list(screen);
		// Selecting the last row starts the next page's load; the title reaching 63 из 63 shows
		// every result is in.
		list.setSelection(list.getCount() - 1);
		Jobs.waitFor(() -> screen.getTitle().toString().equals("63 из 63"));
		assertEquals(63, list.getAdapter().getCount());
	}

	/** Searches on the form; the dialog that its result list shows. */
	static AlertDialog searchDialog(Activity form) {
		shadowOf(form).clickMenuItem(R.id.Search);
		Jobs.follow(form);
		// The dialog appears only after the list's load finishes, so the test polls for it.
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
	public void laterPageThatFailsKeepsTheRowsAndTheirCountAndLoadsOnTheNextScroll() {
		// form, title of the first page, results
		Object[][] searches = {{Jobs.start(MainActivity.class, new Intent()), "50 из 63", 63},
				{Jobs.start(MainActivitySellFlat.class, new Intent()), "25 из 30", 30}};
		for (Object[] s : searches) {
			// The first page loads before the proxy is set, so only the later page fails.
			Activity screen = FormsTest.search((Activity) s[0]);
			ListView list = list(screen);
			System.setProperty("https.proxyHost", Jobs.SITE.split("/")[2]);
			System.setProperty("https.proxyPort", "9");
			try {
				list.setSelection(list.getCount() - 1);
				Jobs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			} finally {
				System.clearProperty("https.proxyHost");
				System.clearProperty("https.proxyPort");
			}
			assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Не могу подключиться"));
			// After the failure the title keeps the first page's count, such as 50 из 63.
			assertEquals(s[1], screen.getTitle().toString());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			// reset forgets this dialog, so later waits cannot mistake it for a new one.
			ShadowAlertDialog.reset();
			list.setSelection(0);
			shadowOf(Looper.getMainLooper()).idle();
			// Scrolling to the top and back to the end makes the list ask for the failed page
			// again.
			list.setSelection(list.getCount() - 1);
			Jobs.waitFor(() -> screen.getTitle().toString().equals(s[2] + " из " + s[2]));
			// s[2] is boxed, so assertEquals compares it as an Object with the boxed count.
			assertEquals(s[2], list.getCount());
		}
	}

	@Test
	public void upClosesTheList() {
		Activity screen = FormsTest.search(Jobs.start(MainActivityRentOffice.class, new Intent()));
		shadowOf(screen).clickMenuItem(android.R.id.home);
		// Up finishes the list screen.
		assertTrue(screen.isFinishing());
	}

	/** A search page of a thousand objects and more: the site writes the count with a space between the thousands. */
	static final String THOUSANDS = "<html><body><h1 class=\"objects_list_title\">Найдено объявлений: "
			+ "<span class=\"objects_list_title_site_selected\">1 234</span></h1>\n"
			+ "<table class=\"objects_list\"><tr class=\"offer_container\" id=\"offer_1001\"><td></td></tr></table>\n"
			+ "<div class=\"offer_container\" id=\"offer_3001\"><div class=\"objects_item_info_col_6\">"
			+ "<div class=\"objects_item_info_col_w\"><div>Телефоны: +7 495 123-45-67</div></div></div></div>\n</body></html>";

	@Test
	public void eachListReadsACountOfAThousandAndMore() throws IOException {
		// Port 0 lets the system pick a free port, read back through getAddress.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", ex -> {
			byte[] page = THOUSANDS.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			// The length is the UTF-8 byte count, not the string length; each Cyrillic letter
			// takes two bytes.
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		site.start();
		try {
			String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/cat.php?deal_type=1";
			Context context = RuntimeEnvironment.getApplication();
			// The six parsers all read the same page, which has a table row and a div both classed
			// offer_container, and each must return one object.
			List<BiFunction<SearchParser, String, List<flat>>> lists = List.of(
					(sp, u) -> sp.GetFRSR_list(context, u, 1, "false", null), (sp, u) -> sp.GetFSSR_list(context, u, 1, "false", null),
					(sp, u) -> sp.GetHRSR_list(context, u, 1, "false", null), (sp, u) -> sp.GetHSSR_list(context, u, 1, "false", null),
					(sp, u) -> sp.GetORSR_list(context, u, 1, "false", null), (sp, u) -> sp.GetOSSR_list(context, u, 1, "false", null));
			for (BiFunction<SearchParser, String, List<flat>> list : lists) {
				// A fresh SearchParser for each call, so status and count from one parser cannot
				// pass to the next.
				SearchParser sp = new SearchParser();
				assertEquals(1, list.apply(sp, url).size());
				assertEquals(1, sp.GetStatus());
				// The count "1 234" must read as 1234, not stop at the space.
				assertEquals(1234, sp.GetObjCount());
			}
		} finally {
			site.stop(0);
		}
	}

	@Test
	public void listTurnedWhileItsPageLoadsShowsThePageOnceLoaded() {
		PausedExecutorService loads = new PausedExecutorService();
		// Async tasks queue on the paused executor, so the page loads only at runAll, after the
		// rotation.
		ShadowPausedAsyncTask.overrideExecutor(loads);
		// form, title of the first page
		Object[][] searches = {{Jobs.start(MainActivity.class, new Intent()), "50 из 63"},
				{Jobs.start(MainActivitySellFlat.class, new Intent()), "25 из 30"},
				{Jobs.start(MainActivityRentHouse.class, new Intent()), "5 из 5"},
				{Jobs.start(MainActivitySellHouse.class, new Intent()), "4 из 4"},
				{Jobs.start(MainActivityRentOffice.class, new Intent()), "10 из 10"},
				{Jobs.start(MainActivitySellOffice.class, new Intent()), "6 из 6"}};
		for (Object[] s : searches) {
			shadowOf((Activity) s[0]).clickMenuItem(R.id.Search);
			Activity turned = FormsTest.rotate(Jobs.follow((Activity) s[0]));
			loads.runAll();
			// Runs the results the loads posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(s[1], turned.getTitle().toString());
			// The row count equals the title's first number, e.g. 50 from "50 из 63".
			assertEquals(Integer.parseInt(((String) s[1]).split(" ")[0]), list(turned).getCount());
		}
	}
}
