/*
 * Builds a bare ImageView for each page on demand and passes it to the shared image cache and
 * loader, so a photo already seen in the list appears at once.
 */
package com.caldezo.cianexp;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Pages of the photo viewer: page i shows photo i, fetched off the UI thread by LazyAdapter's
 * loader.
 */
public class ImagePagerAdapter extends PagerAdapter {

    private Activity activity;
    private String[] imageUrls;

    public ImagePagerAdapter(Activity act, String[] urls, int position) {
        activity = act;
        imageUrls = urls;
    }

    @Override
    public int getCount() {
        return imageUrls.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so the match is by identity.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(activity);
        LazyAdapter.DisplayImage(imageUrls[position], imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key is that same view, so removing it drops the page.
        container.removeView((View) object);
    }
}
