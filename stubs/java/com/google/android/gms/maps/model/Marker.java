/*
 * Stand-in for the maps library's Marker: the state of one marker on the map stand-in. Each
 * change (and remove) is passed to the map, which redraws and keeps one info window open at most.
 * Equality is identity.
 */
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {

    private final Consumer<Marker> onChange;
    private LatLng position;
    private BitmapDescriptor icon;
    private final String title;
    private float alpha;
    private boolean draggable;
    private boolean infoWindowShown;
    private boolean removed;

    /** Made by the map stand-in's addMarker; onChange is its redraw/bookkeeping hook. */
    public Marker(MarkerOptions options, Consumer<Marker> onChange) {
        this.onChange = onChange;
        position = options.getPosition();
        icon = options.getIcon();
        title = options.getTitle();
        alpha = options.getAlpha();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onChange.accept(this);
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        onChange.accept(this);
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        onChange.accept(this);
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void showInfoWindow() {
        if (removed) return;
        infoWindowShown = true;
        onChange.accept(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        onChange.accept(this);
    }

    public boolean isRemoved() {
        return removed;
    }

    public void remove() {
        removed = true;
        infoWindowShown = false;
        onChange.accept(this);
    }
}
