/*
 * Stand-in for the map utilities' ClusterRenderer: puts a set of clusters on the map and tells
 * which cluster or item a marker shows.
 */
package com.google.maps.android.clustering.view;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Set;

public interface ClusterRenderer<T extends ClusterItem> {

    void onClustersChanged(Set<? extends Cluster<T>> clusters);

    /** The cluster that this marker shows as one, or null. */
    Cluster<T> getCluster(Marker marker);

    /** The item that this marker shows alone, or null. */
    T getClusterItem(Marker marker);
}
