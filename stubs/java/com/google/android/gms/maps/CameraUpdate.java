// Stand-in for Google Play services' CameraUpdate (play-services-maps), part of the in-memory map stand-in:
// the served maps need the Google Play services app, absent here. A new target, with a new zoom or none (NaN).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
