/*
 * Stand-in for the maps library's GoogleMap: no tiles, only state. It keeps the camera, the
 * markers, polygons and polylines, the one open info window and the listeners the app sets, and
 * calls those listeners as a map would: moveCamera and the first layout of the map view call the
 * camera change listener; a tap (on MapSurface, or performClick) clicks the open info window, else
 * the top marker under it (marker click listener; if that returns false, the marker's info window
 * opens when it has a title and the camera centres on it), else the map; a long press starts a
 * drag on a draggable marker, else is a map long click.
 * The perform* methods and the get*s lists are the stand-in's own, for driving it without touch.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    final Context context;
    final float density;
    final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    View view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    final List<Marker> markers = new ArrayList<Marker>();
    final List<Polygon> polygons = new ArrayList<Polygon>();
    final List<Polyline> polylines = new ArrayList<Polyline>();
    Marker infoMarker;
    private Marker dragged;

    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerDragListener markerDragListener;

    GoogleMap(Context context) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        textPaint.setTextSize(14 * density);
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, update.zoom);
        cameraChanged();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        int width = view == null ? 0 : view.getWidth();
        int height = view == null ? 0 : view.getHeight();
        if (width == 0 || height == 0) {
            // Not laid out yet: the map is taken to fill the screen.
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            width = dm.widthPixels;
            height = dm.heightPixels;
        }
        return new Projection(camera, width, height, density);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::markerChanged);
        markers.add(marker);
        redraw();
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        redraw();
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, line -> {
            polylines.remove(line);
            redraw();
        });
        polylines.add(polyline);
        redraw();
        return polyline;
    }

    public void clear() {
        for (Marker marker : new ArrayList<Marker>(markers)) marker.remove();
        polygons.clear();
        polylines.clear();
        redraw();
    }

    // ---- the stand-in's own methods, to drive the map without touch ----

    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<Polygon>(polygons);
    }

    /** A tap at this point of the map, handled as a tap on the map view there. */
    public void performClick(LatLng point) {
        Projection projection = getProjection();
        tap(projection.screenX(point), projection.screenY(point), point);
    }

    /** A long press at this point and release without moving. */
    public void performLongClick(LatLng point) {
        Projection projection = getProjection();
        longPress(projection.screenX(point), projection.screenY(point), point);
        if (dragged != null) endDrag();
    }

    /** A tap on this marker, even when another one covers it. */
    public void performMarkerClick(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return;
        if (marker.getTitle() != null) marker.showInfoWindow();
        camera = new CameraPosition(marker.getPosition(), camera.zoom);
        cameraChanged();
    }

    /** A tap on the open info window, if one is open. */
    public void performInfoWindowClick() {
        if (infoMarker != null && infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(infoMarker);
    }

    /** Long press on the marker, drag to the point, release (whether or not it is draggable). */
    public void performMarkerDrag(Marker marker, LatLng to) {
        dragged = marker;
        if (markerDragListener != null) markerDragListener.onMarkerDragStart(marker);
        marker.setPosition(to);
        if (markerDragListener != null) markerDragListener.onMarkerDrag(marker);
        endDrag();
    }

    // ---- touch handling, called by MapSurface with view pixels (point null: take it from x, y) ----

    void tap(double x, double y, LatLng point) {
        Projection projection = getProjection();
        if (infoMarker != null && infoBounds(infoMarker, projection).contains((float) x, (float) y)) {
            performInfoWindowClick();
            return;
        }
        Marker marker = markerAt(x, y, projection);
        if (marker != null) {
            performMarkerClick(marker);
            return;
        }
        if (infoMarker != null) infoMarker.hideInfoWindow();
        if (mapClickListener != null) mapClickListener.onMapClick(point != null ? point : projection.fromScreen(x, y));
    }

    void longPress(double x, double y, LatLng point) {
        Projection projection = getProjection();
        Marker marker = markerAt(x, y, projection);
        if (marker != null && marker.isDraggable()) {
            dragged = marker;
            if (markerDragListener != null) markerDragListener.onMarkerDragStart(marker);
        } else if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(point != null ? point : projection.fromScreen(x, y));
        }
    }

    boolean isDragging() {
        return dragged != null;
    }

    void dragTo(double x, double y) {
        dragged.setPosition(getProjection().fromScreen(x, y));
        if (markerDragListener != null) markerDragListener.onMarkerDrag(dragged);
    }

    void endDrag() {
        Marker marker = dragged;
        dragged = null;
        if (markerDragListener != null) markerDragListener.onMarkerDragEnd(marker);
    }

    void cameraChanged() {
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
        redraw();
    }

    /** Where a marker's icon is drawn: the image (or a 20 dp dot) standing on its position. */
    RectF markerBounds(Marker marker, Projection projection) {
        float x = (float) projection.screenX(marker.getPosition());
        float y = (float) projection.screenY(marker.getPosition());
        Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap(context);
        float w = icon != null ? icon.getWidth() : 20 * density;
        float h = icon != null ? icon.getHeight() : 20 * density;
        return new RectF(x - w / 2, y - h, x + w / 2, y);
    }

    /** Where a marker's info window is drawn: a box with its title, just above its icon. */
    RectF infoBounds(Marker marker, Projection projection) {
        RectF icon = markerBounds(marker, projection);
        float w = textPaint.measureText(String.valueOf(marker.getTitle())) + 16 * density;
        float h = textPaint.getTextSize() + 16 * density;
        return new RectF(icon.centerX() - w / 2, icon.top - h, icon.centerX() + w / 2, icon.top);
    }

    /** The top marker whose icon, widened by 4 dp of touch slop, holds the point. */
    private Marker markerAt(double x, double y, Projection projection) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            RectF bounds = markerBounds(markers.get(i), projection);
            bounds.inset(-4 * density, -4 * density);
            if (bounds.contains((float) x, (float) y)) return markers.get(i);
        }
        return null;
    }

    private void markerChanged(Marker marker) {
        if (marker.isRemoved()) markers.remove(marker);
        if (marker.isInfoWindowShown() && infoMarker != marker) {
            Marker old = infoMarker;
            infoMarker = marker;
            if (old != null) old.hideInfoWindow();
        } else if (!marker.isInfoWindowShown() && infoMarker == marker) {
            infoMarker = null;
        }
        redraw();
    }

    private void redraw() {
        if (view != null) view.invalidate();
    }
}
