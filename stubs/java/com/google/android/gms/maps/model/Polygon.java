// Stand-in for Google Play services' Polygon (play-services-maps), part of the in-memory map stand-in:
// the served maps need the Google Play services app, absent here. Kept in its map's list until remove().
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Polygon> owner;
    private final List<LatLng> points;
    private boolean visible = true;
    private int strokeColor;
    private float strokeWidth;
    private int fillColor;

    /** Takes the options' points as they are now; owner is the map's list of polygons. */
    public Polygon(PolygonOptions options, List<Polygon> owner) {
        this.owner = owner;
        this.points = new ArrayList<LatLng>(options.points);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void remove() {
        owner.remove(this);
    }
}
