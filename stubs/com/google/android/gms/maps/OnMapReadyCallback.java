// Stand-in for Google Maps Android API's OnMapReadyCallback: told when a MapFragment's map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
