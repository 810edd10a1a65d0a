/*
 * Applies the outcome of the map image load. Message 0 means activity.mapDrawable holds a loaded
 * image; any other value means there is no map. On success the live map fragment may replace the
 * placeholder; otherwise the fragment is hidden and the placeholder shows a preset background next
 * to the no-map text.
 */
package com.melridor.run.second.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.melridor.run.second.R;

class MapImageHandler
extends Handler
{
  final TriathlonDetailActivity activity;
  
  MapImageHandler(TriathlonDetailActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void handleMessage(Message message)
  {
    if (message.what == 0)
    {
      // show the map view instead of the static image, except for sport types 9 and 11
      if ((activity.isPlayServicesAvailable()) && (activity.activityData.getSportType() != 9) && (activity.activityData.getSportType() != 11))
      {
        if ((activity.mapFragment != null) && (activity.mapFragment.getView() != null)) {
          // Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE.
          activity.mapFragment.getView().setVisibility(0);
        }
        if (activity.mapPlaceholder != null) {
          activity.mapPlaceholder.setVisibility(4);
        }
      }
      // The drawable is set and the no-map text hidden whether or not the fragment was shown.
      activity.mapPlaceholder.setImageDrawable(activity.mapDrawable);
      ((TextView)activity.findViewById(R.id.triathlon_datail_no_map)).setVisibility(4);
    }
    else
    {
      if ((activity.mapFragment != null) && (activity.mapFragment.getView() != null)) {
        activity.mapFragment.getView().setVisibility(4);
      }
      if (activity.mapPlaceholder != null) {
        activity.mapPlaceholder.setVisibility(0);
      }
      // Falls back to the preset image whenever the loader reports failure.
      activity.mapPlaceholder.setImageResource(R.drawable.bg_map_preset);
      ((TextView)activity.findViewById(R.id.triathlon_datail_no_map)).setVisibility(0);
    }
  }
}
