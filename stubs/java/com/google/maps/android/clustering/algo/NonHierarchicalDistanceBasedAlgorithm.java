/*
 * Stand-in for the map utilities' distance-based clustering: at a zoom, each item not yet taken
 * (in the order added) starts a group at its own position, and takes every other free item that
 * lies within 100 dp of it on screen (Web Mercator, 256 dp for the world at zoom 0) in both x and y.
 */
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NonHierarchicalDistanceBasedAlgorithm<T extends ClusterItem> implements Algorithm<T> {

    private static final double DISTANCE_DP = 100;

    private final List<T> items = new ArrayList<T>();

    @Override
    public void addItems(Collection<T> items) {
        this.items.addAll(items);
    }

    @Override
    public void clearItems() {
        items.clear();
    }

    @Override
    public Set<? extends Cluster<T>> getClusters(double zoom) {
        double worldSize = 256 * Math.pow(2, zoom);
        int n = items.size();
        double[] x = new double[n];
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            LatLng p = items.get(i).getPosition();
            double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, p.latitude))));
            x[i] = (p.longitude + 180) / 360 * worldSize;
            y[i] = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
        }
        boolean[] taken = new boolean[n];
        Set<Group<T>> groups = new LinkedHashSet<Group<T>>();
        for (int i = 0; i < n; i++) {
            if (taken[i]) continue;
            Group<T> group = new Group<T>(items.get(i).getPosition());
            for (int j = i; j < n; j++) {
                if (!taken[j] && Math.abs(x[j] - x[i]) <= DISTANCE_DP && Math.abs(y[j] - y[i]) <= DISTANCE_DP) {
                    taken[j] = true;
                    group.items.add(items.get(j));
                }
            }
            groups.add(group);
        }
        return groups;
    }

    private static class Group<T extends ClusterItem> implements Cluster<T> {

        final LatLng position;
        final List<T> items = new ArrayList<T>();

        Group(LatLng position) {
            this.position = position;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
