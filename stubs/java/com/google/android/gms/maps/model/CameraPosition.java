// Stand-in for Google Play services' CameraPosition (play-services-maps), part of the in-memory map stand-in:
// the served maps need the Google Play services app, absent here. A plain value holder.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
