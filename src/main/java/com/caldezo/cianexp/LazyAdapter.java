/*
 * Binds each list row to one image URL and fills its ImageView from a static in-memory map that
 * the photo pager shares. A miss starts a background download, which decodes the bytes and stores
 * the bitmap. The bitmap is then set only if the view still shows that URL. Both getView and the
 * pager go through DisplayImage.
 */
package com.caldezo.cianexp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The photo rows under an object's header: one row a photo URL, each image fetched off the UI
 * thread and kept in memory.
 */
public class LazyAdapter extends BaseAdapter {

    private String[] data;
    private LayoutInflater inflater;
    /**
     * The map is static and synchronized because worker threads put into it while the UI thread
     * reads, and it outlives any one adapter.
     */
    static Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public LazyAdapter(Activity a, String[] d) {
        data = d;
        inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.length;
    }

    public Object getItem(int position) {
        return data[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row keeps its layout, and DisplayImage resets its image either way.
        if (convertView == null)
            vi = inflater.inflate(R.layout.photo_item, null);
        DisplayImage(data[position], (ImageView) vi.findViewById(R.id.image));
        return vi;
    }

    // The view is tagged with its URL, so a reused row shows no stale image.
    static void DisplayImage(String url, ImageView imageView) {
        imageView.setTag(url);
        Bitmap bitmap = cache.get(url);
        // A miss sets null, which clears whatever a recycled view showed before.
        imageView.setImageBitmap(bitmap);
        // The thread pool lets several downloads run at once rather than one after another.
        if (bitmap == null)
            new loadimage(imageView, url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static class loadimage extends AsyncTask<Void, Void, Bitmap> {
        ImageView imageView;
        String url;

        loadimage(ImageView iv, String u) {
            imageView = iv;
            url = u;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                InputStream is = new URL(url).openStream();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                Utils.CopyStream(is, os);
                is.close();
                byte[] bytes = os.toByteArray();
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // Undecodable data is not cached, so the next display of that URL tries again.
                if (bitmap != null) cache.put(url, bitmap);
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // If the view was rebound to another URL meanwhile, its tag differs and this late
            // bitmap is dropped. The bitmap stays cached for later use.
            if (bitmap != null && url.equals(imageView.getTag()))
                imageView.setImageBitmap(bitmap);
        }
    }
}
