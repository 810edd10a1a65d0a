/*
 * When the map is ready, stores it on the activity, installs the camera listener that fits the
 * route once, and draws the route. googleMap is assigned first because CameraChangeListener reads
 * it from the activity.
 */
package com.melridor.run.second.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

class MapReadyListener implements OnMapReadyCallback
{
	final ActivityDetailForSwimmingActivity activity;
	
	MapReadyListener(ActivityDetailForSwimmingActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onMapReady(GoogleMap arg0) 
	{
		activity.googleMap = arg0;
		activity.googleMap.setOnCameraChangeListener(new CameraChangeListener(this));
		activity.drawRoute();
	}
}
