// Stand-in for Google Play services' LocationServices (play-services-location): the served API runs in the
// Google Play services app, absent here. Only the API token a GoogleApiClient adds.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    private LocationServices() {
    }
}
