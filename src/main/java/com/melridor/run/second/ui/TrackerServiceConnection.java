/*
 * Connects the tracker screen to the tracking service. On connect it stores the binder and
 * registers the screen with it. If the saved status shows the last session unfinished, it restores
 * that session with the user's unit setting and marks it started but not running. On disconnect,
 * the screen's no-service handler runs.
 */
package com.melridor.run.second.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.melridor.run.second.tracker.ActivityTrackerService;
import com.melridor.run.second.util.RunUtils;

class TrackerServiceConnection
  implements ServiceConnection
{
  final ActivityTracker tracker;
  
  TrackerServiceConnection(ActivityTracker parent)
  {
    this.tracker = parent;
  }
  
  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    tracker.handleNoService();
  }
  
  @Override
  public void onServiceConnected(ComponentName name, IBinder service)
  {
    tracker.trackerBinder = (ActivityTrackerService.ActivityTrackerBinder)service;
    tracker.trackerBinder.setActivity(tracker);
    // An unfinished session was left behind; reattach to it
    if (!tracker.getSharedPreferences("ActivityTracker_Status", 4).getBoolean("isFinish", true))
    {
      tracker.trackerBinder.restoreSession(tracker.trackerListener, RunUtils.userSettings.getUnitSetting());
      tracker.started = true;
      tracker.setRunning(false);
    }
  }
}
