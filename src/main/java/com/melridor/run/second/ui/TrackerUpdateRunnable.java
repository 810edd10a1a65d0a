/*
 * Runnable that copies the service binder's isRunning state to the tracker screen; trackerBinder
 * must already be set.
 */
package com.melridor.run.second.ui;

class TrackerUpdateRunnable
  implements Runnable
{
  final ActivityTracker tracker;
  
  TrackerUpdateRunnable(ActivityTracker parent)
  {
    this.tracker = parent;
  }
  
  @Override
  public void run()
  {
    tracker.setRunning(tracker.trackerBinder.isRunning());
  }
}
