// Stand-in for Google Play services' LocationServices (the Play services app is a host program
// that is not on this machine): the location API token and the fused location provider, which
// here reads Android's own LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
