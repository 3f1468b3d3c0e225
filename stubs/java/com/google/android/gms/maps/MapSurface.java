/*
 * Part of the maps stand-in (no class of that library): the view of MapFragment. It draws a
 * plain background with the GoogleMap stand-in's polygons, polylines, marker icons and open info
 * window, passes taps, long presses and drags on to the map, and tells the map's camera change
 * listener once the view has its size (as a map does once it is shown).
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

class MapSurface extends View {

    private final GoogleMap map;
    private final GestureDetector gestures;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    MapSurface(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        map.view = this;
        // Only taps and long presses reach the map; unlike a real map, drags and pinches never pan
        // or zoom the camera.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                MapSurface.this.map.tap(e.getX(), e.getY(), null);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                MapSurface.this.map.longPress(e.getX(), e.getY(), null);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map.isDragging()) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) map.dragTo(event.getX(), event.getY());
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) map.endDrag();
            return true;
        }
        return gestures.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    map.cameraChanged();
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Projection projection = map.getProjection();
        canvas.drawColor(Color.rgb(237, 233, 224));
        paint.setStrokeWidth(2 * map.density);
        for (Polygon polygon : map.polygons) {
            Path path = path(polygon.getPoints(), projection);
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(polygon.getFillColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.DKGRAY);
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLUE);
        for (Polyline polyline : map.polylines) canvas.drawPath(path(polyline.getPoints(), projection), paint);
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.markers) {
            RectF bounds = map.markerBounds(marker, projection);
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap(getContext());
            paint.setColor(Color.RED);
            paint.setAlpha((int) (marker.getAlpha() * 255));
            if (icon != null) canvas.drawBitmap(icon, null, bounds, paint);
            else canvas.drawOval(bounds, paint);
        }
        if (map.infoMarker != null) {
            RectF box = map.infoBounds(map.infoMarker, projection);
            paint.setColor(Color.WHITE);
            canvas.drawRect(box, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GRAY);
            canvas.drawRect(box, paint);
            map.textPaint.setColor(Color.BLACK);
            canvas.drawText(String.valueOf(map.infoMarker.getTitle()), box.left + 8 * map.density,
                    box.bottom - 8 * map.density - map.textPaint.descent(), map.textPaint);
        }
    }

    private static Path path(List<LatLng> points, Projection projection) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            float x = (float) projection.screenX(points.get(i));
            float y = (float) projection.screenY(points.get(i));
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        return path;
    }
}
