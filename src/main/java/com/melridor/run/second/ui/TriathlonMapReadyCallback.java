/*
 * Stores the ready GoogleMap on the activity, registers the listener that fits the camera to the
 * route once, then draws the route.
 */
package com.melridor.run.second.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

class TriathlonMapReadyCallback
implements OnMapReadyCallback
{
  final TriathlonDetailActivity activity;
  
  TriathlonMapReadyCallback(TriathlonDetailActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onMapReady(GoogleMap map)
  {
    activity.googleMap = map;
    activity.googleMap.setOnCameraChangeListener(new TriathlonCameraFitListener(this));
    activity.drawMapRoute();
  }
}
