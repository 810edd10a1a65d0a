/*
 * Runs when the map is ready: it stores the map on the detail activity, installs the camera
 * listener and then draws the route, so a later camera change can fit the view to the drawn
 * points.
 */
package com.melridor.run.second.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

class ActivityDetailMapReadyCallback implements OnMapReadyCallback {
	
	final ActivityDetailActivity activity;
	
	ActivityDetailMapReadyCallback(ActivityDetailActivity p1) {
		super();
		activity = p1;
	}

	@Override
	public void onMapReady(GoogleMap p1) {
				activity.googleMap = p1;
				activity.googleMap.setOnCameraChangeListener(new ActivityDetailCameraIdleListener(this));
				activity.drawRoute();
			}
}
