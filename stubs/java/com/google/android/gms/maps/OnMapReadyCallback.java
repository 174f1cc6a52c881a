// Stand-in for Google Play services' OnMapReadyCallback (play-services-maps), part of the map stand-in:
// the served maps need the Google Play services app, absent here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
