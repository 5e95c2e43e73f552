// Stand-in for the Google Maps SDK's Marker (the maps renderer and service are not available
// here): a marker on a GoogleMap, with its id, position and texts; remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final String mId;
    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private final List<Marker> mMapMarkers;

    /** Made by GoogleMap.addMarker, which passes the map's own marker list. */
    public Marker(String id, MarkerOptions options, List<Marker> mapMarkers) {
        mId = id;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mMapMarkers = mapMarkers;
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void remove() {
        mMapMarkers.remove(this);
    }
}
