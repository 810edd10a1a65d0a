/*
 * When the map is ready, stores the GoogleMap on the activity, registers CameraIdleListener and
 * then draws the route. googleMap is stored first because CameraIdleListener moves the camera
 * through activity.googleMap.
 */
package com.melridor.run.second.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

class TrafficMapReadyCallback implements OnMapReadyCallback {
    final TrafficDetailActivity activity;

    TrafficMapReadyCallback(TrafficDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        activity.googleMap = googleMap;
        activity.googleMap.setOnCameraChangeListener(new CameraIdleListener(this));
        activity.drawRoute();
    }
}
