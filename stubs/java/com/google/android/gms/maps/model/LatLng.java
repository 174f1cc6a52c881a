// Stand-in for Google Play services' LatLng (play-services-maps), part of the in-memory map stand-in:
// the served maps need the Google Play services app, absent here. A plain value holder.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
