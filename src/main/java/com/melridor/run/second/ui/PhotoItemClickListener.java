/*
 * Item click listener that opens the full-size photo screen for the owning activity's record. It
 * passes the record's activity id and the tapped position as extras.
 */
package com.melridor.run.second.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class PhotoItemClickListener
  implements android.widget.AdapterView.OnItemClickListener
{
  final ActivityPhotoActivity activity;
  
  PhotoItemClickListener(ActivityPhotoActivity parent)
  {
    this.activity = parent;
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // The extra keys "ActivityID" and "position" must match the keys the opened screen reads.
    activity.startActivity(
    		new Intent(activity, ActivityFullSizePhotoActivity.class)
    			.putExtra("ActivityID", activity.activityRecord.getActivityId())
    			.putExtra("position", position));
  }
}
