// Stand-in for the Google Maps SDK's SupportMapFragment (the maps renderer and service are not
// available here): a support fragment whose view is a stand-in MapView.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private MapView mMapView;

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMapView = new MapView(inflater.getContext(), null);
        mMapView.onCreate(savedInstanceState);
        return mMapView;
    }

    /** The map of this fragment's view, or null before the view is made. */
    public GoogleMap getMap() {
        return mMapView != null ? mMapView.getMap() : null;
    }
}
