/*
 * Stand-in for the maps library's BitmapDescriptor: a marker image, given as a bitmap or as a
 * drawable resource that is decoded when the map stand-in first draws it.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {

    private Bitmap bitmap;
    private final int resId;

    BitmapDescriptor(Bitmap bitmap, int resId) {
        this.bitmap = bitmap;
        this.resId = resId;
    }

    /** The image, for the map stand-in's drawing and hit tests; null if the resource can't be decoded. */
    public Bitmap getBitmap(Context context) {
        if (bitmap == null) bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        return bitmap;
    }
}
