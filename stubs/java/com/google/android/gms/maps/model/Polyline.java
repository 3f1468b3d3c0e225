/*
 * Stand-in for the maps library's Polyline: a line kept by the map stand-in until removed.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Polyline {

    private final List<LatLng> points;
    private final Consumer<Polyline> onRemove;

    /** Made by the map stand-in's addPolyline; onRemove takes it off the map. */
    public Polyline(PolylineOptions options, Consumer<Polyline> onRemove) {
        points = new ArrayList<LatLng>(options.getPoints());
        this.onRemove = onRemove;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public void remove() {
        onRemove.accept(this);
    }
}
