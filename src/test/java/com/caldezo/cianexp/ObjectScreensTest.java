package com.caldezo.cianexp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObjectScreensTest {

	static ListView photoList(Activity screen) {
		return (ListView) screen.findViewById(R.id.list);
	}

	/** The object screen is filled once its list gets the header and the photo rows. */
	static void waitForObject(Activity screen) {
		Jobs.waitFor(() -> photoList(screen).getAdapter() != null);
	}

	/** The photo row at this list position is laid out and shows its image. */
	static boolean photoShown(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		return row != null && ((ImageView) row.findViewById(R.id.image)).getDrawable() != null;
	}

	@Test
	public void resultRowOpensItsObjectWithFieldsAndPhotos() {
		// result screen, query, options [0]/[1], object screen, price, phone, photos of the first row
		Object[][] kinds = {
				{SearchResultActivity.class, "deal_type=1&obl_id=1&city[0]=1", "1", "1",
						FullFlatRentActivity.class, "188 000", "+7 495 468-47-16", 1},
				{SearchResultSFActivity2.class, "deal_type=2&obl_id=1&city[0]=1", "2", "1",
						FullFlatSaleActivity.class, "20 160 000", "+7 495 815-59-68", 1},
				{SearchResultHRActivity.class, "deal_type=1&suburbian=yes&obl_id=2", "1", "2",
						FullHouseRentActivity.class, "119 000", "+7 498 141-62-66", 1},
				{SearchResultHSActivity.class, "deal_type=2&suburbian=yes&obl_id=2", "2", "2",
						FullHouseSaleActivity.class, "22 700 000", "+7 498 575-93-43", 1},
				{SearchResultROActivity.class, "deal_type=1&offices=yes&obl_id=1", "1", "3",
						FullOfficeRentActivity.class, "255 200", "+7 495 321-79-36", 2},
				{SearchResultSOActivity.class, "deal_type=2&offices=yes&obl_id=1", "2", "3",
						FullOfficeSaleActivity.class, "20 250 000", "+7 495 127-44-69, +7 963 428-59-17", 2}};
		for (Object[] k : kinds) {
			@SuppressWarnings("unchecked")
			Activity results = ResultListsTest.results((Class<? extends Activity>) k[0], (String) k[1], (String) k[2], (String) k[3]);
			ResultListsTest.waitForTitle(results);
			shadowOf(ResultListsTest.list(results)).performItemClick(0);
			Activity screen = Jobs.follow(results);
			assertEquals(k[4], screen.getClass());
			waitForObject(screen);
			ListView list = photoList(screen);
			int photos = (Integer) k[7];
			assertTrue(screen.getTitle() + " for " + k[4], screen.getTitle().toString().contains((String) k[5]));
			assertEquals(1 + photos, list.getAdapter().getCount());
			Jobs.waitFor(() -> list.getChildCount() > 0);
			assertTrue(Jobs.texts(list.getChildAt(0)).contains((String) k[6]));
			for (int row = 1; row <= photos; row++) {
				int r = row;
				list.setSelection(r);
				Jobs.waitFor(() -> photoShown(list, r));
			}
		}
	}

	static boolean saved(Activity screen, String table, String id) {
		DbOpenHelper db = new DbOpenHelper(screen);
		Cursor c = db.getReadableDatabase().query(table, null, "flat_id = ?", new String[] {id}, null, null, null);
		boolean found = c.moveToFirst();
		c.close();
		db.close();
		return found;
	}

	@Test
	public void starSavesAndForgetsTheObjectWhenLoggedOut() {
		Object[][] kinds = {
				{FullFlatRentActivity.class, "1016", "SavedFlat"},
				{FullFlatSaleActivity.class, "2003", "SavedSellFlat"},
				{FullHouseRentActivity.class, "3006", "SavedRentHouse"},
				{FullHouseSaleActivity.class, "4020", "SavedSaleHouse"},
				{FullOfficeRentActivity.class, "5010", "SavedRentOffice"},
				{FullOfficeSaleActivity.class, "6005", "SavedSaleOffice"}};
		for (Object[] k : kinds) {
			@SuppressWarnings("unchecked")
			Activity screen = Jobs.start((Class<? extends Activity>) k[0], new Intent().putExtra("flat_id", (String) k[1]));
			waitForObject(screen);
			String table = (String) k[2];
			shadowOf(screen).clickMenuItem(R.id.add_to_flatfavor);
			assertTrue(table, saved(screen, table, (String) k[1]));
			shadowOf(screen).clickMenuItem(R.id.add_to_flatfavor);
			assertFalse(table, saved(screen, table, (String) k[1]));
		}
	}
}
