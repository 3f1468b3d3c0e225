/*
 * Checks that tapping a listing's photo opens the viewer on that photo, and that each page shows
 * the picture the site serves. onTheSite downloads a photo and takes its top-left pixel as a
 * fingerprint. shown reads the same pixel from the page that is in view, so the test can compare
 * the two while the viewer loads its pictures in the background.
 */
package com.caldezo.cianexp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {

	/** The colour of the picture that the site gives at this address. */
	static int onTheSite(String url) {
		try {
			return ImageIO.read(new URL(url)).getRGB(0, 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The colour of the picture on the page in view, 0 while it has none. */
	static int shown(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// The page in view is the one whose left edge equals the pager's scroll offset; with
			// pages 1080 wide and item 2 current, scrollX is 2160 and only the page at left 2160
			// matches.
			if (page.getLeft() - pager.getScrollX() == 0) {
				BitmapDrawable picture = (BitmapDrawable) ((ImageView) page).getDrawable();
				// 0 means nothing is drawn yet, and the waits in the test keep polling past it.
				return picture == null || picture.getBitmap() == null ? 0 : picture.getBitmap().getPixel(0, 0);
			}
		}
		return 0;
	}

	@Test
	public void tappedPhotoOpensTheViewerThereAndEachPageShowsItsPhotoFromTheSite() {
		FullFlatRentActivity object = ObjectScreensTest.open(FullFlatRentActivity.class, "1002");
		// the second photo: the header is row 0
		shadowOf(ObjectScreensTest.photoList(object)).performItemClick(2);
		ImageViewActivity viewer = Jobs.follow(object);
		String[] photos = viewer.getIntent().getStringArrayExtra("imageurl");
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.view_pager1);
		assertEquals(3, pager.getAdapter().getCount());
		// Both colours are fetched before any waiting, so each wait condition compares against a
		// fixed value.
		int second = onTheSite(photos[1]), third = onTheSite(photos[2]);
		Jobs.waitFor(() -> shown(pager) == second);
		// false turns off smooth scrolling, so scrollX jumps straight to the third page and shown
		// can find it at once.
		pager.setCurrentItem(2, false);
		Jobs.waitFor(() -> shown(pager) == third);
	}
}
