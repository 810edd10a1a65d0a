// Stand-in for Google Maps Android API's LatLng: an immutable point in degrees; the app reads the
// coordinates both as latitude/longitude and under their obfuscated names a/b.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;
    public final double a;
    public final double b;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.a = latitude;
        this.b = longitude;
    }
}
