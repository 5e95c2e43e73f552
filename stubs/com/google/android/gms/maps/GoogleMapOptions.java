// Stand-in for the Google Maps SDK's GoogleMapOptions (the maps renderer and service are not
// available here): options for a new map. The stand-in map is a plain view with no surface of
// its own, so zOrderOnTop is only recorded.
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    private boolean mZOrderOnTop;

    public GoogleMapOptions zOrderOnTop(boolean zOrderOnTop) {
        mZOrderOnTop = zOrderOnTop;
        return this;
    }
}
