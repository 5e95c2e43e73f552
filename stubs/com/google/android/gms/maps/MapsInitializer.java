// Stand-in for the Google Maps SDK's MapsInitializer (the maps renderer and service are not
// available here): the stand-in factories need no setup, so there is nothing to load.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
