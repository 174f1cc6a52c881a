// Stand-in for Google Play services' BitmapDescriptor (play-services-maps), part of the in-memory map stand-in:
// the served maps need the Google Play services app, absent here. It only describes where the image comes from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final String source;

    BitmapDescriptor(String source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return source;
    }
}
