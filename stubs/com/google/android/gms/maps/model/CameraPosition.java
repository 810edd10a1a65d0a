// Stand-in for Google Maps Android API's CameraPosition: the point the camera is centred on.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
