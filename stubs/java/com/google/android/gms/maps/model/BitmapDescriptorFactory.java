// Stand-in for Google Play services' BitmapDescriptorFactory (play-services-maps), part of the in-memory map
// stand-in: the served maps need the Google Play services app, absent here. Nothing is loaded or drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor("defaultMarker(" + hue + ")");
    }

    public static BitmapDescriptor fromPath(String absolutePath) {
        return new BitmapDescriptor("fromPath(" + absolutePath + ")");
    }
}
