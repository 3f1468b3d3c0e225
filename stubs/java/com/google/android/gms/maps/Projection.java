/*
 * Stand-in for the maps library's Projection: converts between screen pixels of the map view and
 * LatLng for a snapshot of the camera, in Web Mercator with 256 dp for the whole world at zoom 0
 * (doubling with each zoom level), the camera target at the view centre, north up.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final double worldSize;
    private final double centreX;
    private final double centreY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        worldSize = 256 * density * Math.pow(2, camera.zoom);
        centreX = worldX(camera.target.longitude);
        centreY = worldY(camera.target.latitude);
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(fromScreen(0, height), fromScreen(width, height), fromScreen(0, 0), fromScreen(width, 0));
    }

    double screenX(LatLng location) {
        return worldX(location.longitude) - centreX + width / 2.0;
    }

    double screenY(LatLng location) {
        return worldY(location.latitude) - centreY + height / 2.0;
    }

    LatLng fromScreen(double x, double y) {
        double wx = centreX + x - width / 2.0;
        double wy = centreY + y - height / 2.0;
        double lng = wx / worldSize * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize))));
        return new LatLng(lat, lng);
    }

    private double worldX(double longitude) {
        return (longitude + 180) / 360 * worldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
