/*
 * Runnable whose run calls the upload screen's loadActivities on whatever thread executes it.
 */
package com.melridor.run.second.ui;

class UploadRunnable
  implements Runnable
{
  final ActivityTrackerUploadGPX gpx;
  
  UploadRunnable(ActivityTrackerUploadGPX parent)
  {
    this.gpx = parent;
  }
  
  @Override
  public void run()
  {
    gpx.loadActivities();
  }
}
