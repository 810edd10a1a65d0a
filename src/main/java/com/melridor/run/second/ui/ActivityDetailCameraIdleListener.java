/*
 * Fits the detail map's camera to the recorded route on the first camera change after route points
 * exist. The map-ready callback installs it, and it reaches the route points, the setup flag and
 * the map through that callback's activity.
 */
package com.melridor.run.second.ui;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

class ActivityDetailCameraIdleListener implements GoogleMap.OnCameraChangeListener {
	
	final ActivityDetailMapReadyCallback listener;
	
	ActivityDetailCameraIdleListener(ActivityDetailMapReadyCallback p1) {
		super();
		listener = p1;
	}

	@Override
	public void onCameraChange(CameraPosition p1) {
				// fit the camera to the route once
				if ((!listener.activity.mapSetupDone)&&(listener.activity.routePoints.size() != 0)) {
					// The flag is set before moving because moveCamera fires another camera
					// change, and the flag stops that one from refitting. The size check matters
					// because LatLngBounds.Builder.build throws when no point was included.
					listener.activity.mapSetupDone = true;
					LatLngBounds.Builder bounds = new LatLngBounds.Builder();
					for (LatLng point : listener.activity.routePoints) {
						bounds.include(point);
					}
					LatLngBounds bnd = bounds.build();
					listener.activity.googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bnd, 50));
				}
			}
}
