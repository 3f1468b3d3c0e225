/*
 * Stand-in for the map utilities' ClusterItem: anything with a map position that ClusterManager
 * can group.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {

    LatLng getPosition();
}
