// Stand-in for Google Play services' MarkerOptions (play-services-maps), part of the in-memory map stand-in:
// the served maps need the Google Play services app, absent here. A plain value holder.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    boolean draggable;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }
}
