/*
 * Stand-in for the maps library's MapFragment (a native android.app.Fragment, declared with
 * <fragment> in a layout): its view is the map stand-in's MapSurface, and getMap() hands out the
 * one GoogleMap stand-in behind it, never null.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private GoogleMap map;

    public MapFragment() {
    }

    public GoogleMap getMap() {
        if (map == null) map = new GoogleMap(getActivity());
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapSurface(inflater.getContext(), getMap());
    }
}
