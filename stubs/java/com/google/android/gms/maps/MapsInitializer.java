// Stand-in for Google Play services' MapsInitializer (play-services-maps): the served maps render in the
// Google Play services app, absent here. The in-memory GoogleMap stand-in needs no set-up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
