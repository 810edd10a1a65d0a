/*
 * Frames the route on the map once. On the first camera change after route points exist, it fits
 * the camera to the bounds of all the points. TrafficMapReadyCallback registers it when the map is
 * ready.
 */
package com.melridor.run.second.ui;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

class CameraIdleListener implements GoogleMap.OnCameraChangeListener {
    final TrafficMapReadyCallback mapCallback;

    CameraIdleListener(TrafficMapReadyCallback mapCallback) {
        this.mapCallback = mapCallback;
    }

    @Override
    public void onCameraChange(CameraPosition pos) {
        // isRouteDrawn is set before moving the camera, so the change caused by moveCamera does
        // not repeat this. An empty point list is skipped, because LatLngBounds.Builder.build
        // needs at least one point, and it is checked again on the next change.
        if (!mapCallback.activity.isRouteDrawn &&
                mapCallback.activity.routePoints.size() != 0) {
            mapCallback.activity.isRouteDrawn = true;

            LatLngBounds.Builder bounds =
                    new LatLngBounds.Builder();
            for (LatLng point : mapCallback.activity.routePoints)
                bounds.include(point);
            LatLngBounds region = bounds.build();
            // 50 is the padding in pixels kept around the bounds.
            mapCallback.activity.googleMap.moveCamera(
                    CameraUpdateFactory.newLatLngBounds(region, 50));
        }
    }
}
