/*
 * Stand-in for the maps library's Polygon: a filled outline kept by the map stand-in.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final List<LatLng> points;
    private final int fillColor;

    public Polygon(PolygonOptions options) {
        points = new ArrayList<LatLng>(options.getPoints());
        fillColor = options.getFillColor();
    }

    /** The vertices in the order they were added. */
    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public int getFillColor() {
        return fillColor;
    }
}
