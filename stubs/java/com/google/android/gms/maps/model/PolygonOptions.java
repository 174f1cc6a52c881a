// Stand-in for Google Play services' PolygonOptions (play-services-maps), part of the in-memory map stand-in:
// the served maps need the Google Play services app, absent here. A plain value holder; addAll appends.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    final List<LatLng> points = new ArrayList<LatLng>();

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }
}
