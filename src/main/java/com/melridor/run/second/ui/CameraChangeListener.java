/*
 * Fits the map camera to the whole route, with 50 pixels of padding, the first time the camera
 * changes once route points exist.
 */
package com.melridor.run.second.ui;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

class CameraChangeListener implements GoogleMap.OnCameraChangeListener
{
	final MapReadyListener owner;
	
	CameraChangeListener(MapReadyListener owner)
	{
		this.owner = owner;
	}

	@Override
	public void onCameraChange(CameraPosition arg0) 
	{
		// fit the camera to the route once, on the first camera change
		if(!owner.activity.mapLoaded && owner.activity.latLngs.size()!=0)
		{
			// Setting mapLoaded first keeps later camera changes, including the one this move
			// causes, from fitting the route again; the size check keeps build() from running with
			// no points, which LatLngBounds.Builder rejects.
			owner.activity.mapLoaded = true;
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for(LatLng point:owner.activity.latLngs)
				builder.include(point);
			LatLngBounds bounds = builder.build();
			owner.activity.googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
		}
	}
}
