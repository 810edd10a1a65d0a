/*
 * Fits the map camera to the activity's route points the first time the camera changes once any
 * points exist.
 */
package com.melridor.run.second.ui;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Iterator;

class TriathlonCameraFitListener
implements GoogleMap.OnCameraChangeListener
{
  final TriathlonMapReadyCallback callback;
  
  TriathlonCameraFitListener(TriathlonMapReadyCallback callback)
  {
    this.callback = callback;
  }
  
  @Override
  public void onCameraChange(CameraPosition position)
  {
    // fit the camera to the route points once
    if ((!callback.activity.mapLoaded) && (callback.activity.mapPoints.size() != 0))
    {
      // Setting mapLoaded before the move means the camera change caused by moveCamera, and every
      // later change, leaves the view alone.
      callback.activity.mapLoaded = true;
      LatLngBounds.Builder builder = new LatLngBounds.Builder();
      Iterator iterator = callback.activity.mapPoints.iterator();
      while (iterator.hasNext())
      {
        LatLng point = (LatLng)iterator.next();
        builder.include(point);
      }
      LatLngBounds bounds = builder.build();
      // Bounds cover every point with 50 pixels of padding; the size check above stops build()
      // from running on an empty builder, which would throw.
      callback.activity.googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
    }
  }
}
