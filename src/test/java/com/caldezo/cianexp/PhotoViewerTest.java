package com.caldezo.cianexp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {

	static String shown(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() - pager.getScrollX() == 0) return (String) page.getTag();
		}
		return null;
	}

	@Test
	public void opensAtTappedPhotoAndPagesThroughTheUrls() {
		String[] urls = {"http://127.0.0.1:9/a.jpg", "http://127.0.0.1:9/b.jpg", "http://127.0.0.1:9/c.jpg"};
		// the object screen passes the list position, where the header is 0 and the first photo 1
		ImageViewActivity viewer = Jobs.start(ImageViewActivity.class,
				new Intent().putExtra("imageurl", urls).putExtra("pos", 2));
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.view_pager1);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertEquals(urls[1], shown(pager));
		pager.setCurrentItem(2, false);
		Jobs.waitFor(() -> urls[2].equals(shown(pager)));
	}
}
