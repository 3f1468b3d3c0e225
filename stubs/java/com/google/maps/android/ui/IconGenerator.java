/*
 * Stand-in for the map utilities' IconGenerator: makes a small marker bitmap, a rounded box in the
 * colour of the chosen style (1 default/2 white, 3 red, 4 blue, 5 green, 6 purple, 7 orange) with
 * the text drawn on it.
 */
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class IconGenerator {

    public static final int STYLE_DEFAULT = 1;
    public static final int STYLE_WHITE = 2;
    public static final int STYLE_RED = 3;
    public static final int STYLE_BLUE = 4;
    public static final int STYLE_GREEN = 5;
    public static final int STYLE_PURPLE = 6;
    public static final int STYLE_ORANGE = 7;

    private static final int[] COLOURS = {Color.WHITE, Color.WHITE, Color.WHITE, Color.rgb(204, 0, 0),
            Color.rgb(0, 153, 204), Color.rgb(102, 153, 0), Color.rgb(153, 51, 204), Color.rgb(255, 136, 0)};

    private final float density;
    private int style = STYLE_DEFAULT;

    public IconGenerator(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public Bitmap makeIcon(CharSequence text) {
        String label = String.valueOf(text);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(14 * density);
        float pad = 6 * density;
        int width = (int) Math.ceil(paint.measureText(label) + 2 * pad);
        int height = (int) Math.ceil(paint.getTextSize() + 2 * pad);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int colour = COLOURS[style];
        paint.setColor(colour);
        canvas.drawRoundRect(new RectF(0, 0, width, height), 3 * density, 3 * density, paint);
        paint.setColor(colour == Color.WHITE ? Color.BLACK : Color.WHITE);
        canvas.drawText(label, pad, height - pad - paint.descent(), paint);
        return bitmap;
    }
}
