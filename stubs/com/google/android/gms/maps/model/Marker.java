// Stand-in for Google Maps Android API's Marker: a marker placed on the map, holding the options it was added with.
package com.google.android.gms.maps.model;

public final class Marker {
    public final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }
}
