// Stand-in for Google Maps Android API's CameraUpdate: records either a new centre (newLatLng) or
// bounds plus padding in pixels (newLatLngBounds).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    /** Centre to move to; for a bounds update, the centre of the bounds. */
    public final LatLng target;
    /** Bounds to fit, or null for a plain centre move. */
    public final LatLngBounds bounds;
    /** Padding in pixels around the bounds (0 for a centre move). */
    public final int padding;

    CameraUpdate(LatLng target, LatLngBounds bounds, int padding) {
        this.target = target;
        this.bounds = bounds;
        this.padding = padding;
    }
}
