// Stand-in for Google Maps Android API's Polyline: a drawn line keeping a copy of its points, its colour and
// its width in pixels.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    public final List<LatLng> points;
    public final int color;
    public float width = 10.0f;

    public Polyline(PolylineOptions options) {
        this.points = new ArrayList<LatLng>(options.points);
        this.color = options.color;
    }

    public void setWidth(float width) {
        this.width = width;
    }
}
