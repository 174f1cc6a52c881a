// Stand-in for Google Play services' CircleOptions (play-services-maps), part of the in-memory map stand-in:
// the served maps need the Google Play services app, absent here. A plain value holder.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }
}
