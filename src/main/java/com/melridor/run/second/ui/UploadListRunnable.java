/*
 * Hands the list given at construction to the upload screen's showActivities when run; the same
 * list object is passed, not a copy.
 */
package com.melridor.run.second.ui;

import java.util.ArrayList;

class UploadListRunnable
  implements Runnable
{
	final ActivityTrackerUploadGPX gpx;
	private final ArrayList activities;
  
  UploadListRunnable(ActivityTrackerUploadGPX parent, ArrayList activities)
  {
    this.gpx = parent;
    this.activities = activities;
  }
  
  @Override
  public void run()
  {
    gpx.showActivities(this.activities);
  }
}
