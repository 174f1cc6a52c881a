// Stand-in for Google Play services' Circle (play-services-maps), part of the in-memory map stand-in:
// the served maps need the Google Play services app, absent here. Kept in its map's list until remove().
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> owner;
    private LatLng center;
    private double radius;
    private boolean visible = true;

    /** Takes the options' center as it is now; owner is the map's list of circles. */
    public Circle(CircleOptions options, List<Circle> owner) {
        this.owner = owner;
        this.center = options.center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
