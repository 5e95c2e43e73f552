// Stand-in for the Google Maps SDK's GoogleMap (the maps renderer and service are not available
// here): a map that draws nothing and keeps what the app puts on it. getMarkers() and
// getCameraPosition() let a reader see the markers and the camera; performInfoWindowClick(marker)
// is what a tap on a marker's info window calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private int mNextMarkerId;
    private int mMapType = MAP_TYPE_NORMAL;
    private CameraPosition mCameraPosition;
    private OnInfoWindowClickListener mInfoWindowClickListener;

    GoogleMap() {
    }

    public void clear() {
        mMarkers.clear();
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + mNextMarkerId++, options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    /** Nothing is drawn, so the camera reaches its new position at once. */
    public void animateCamera(CameraUpdate update) {
        mCameraPosition = update.position;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    /** A tap on the info window of a marker that is on this map. */
    public void performInfoWindowClick(Marker marker) {
        if (mInfoWindowClickListener != null && mMarkers.contains(marker)) {
            mInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** The markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers);
    }

    /** The camera set by the last animateCamera, or null before the first. */
    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }
}
