/*
 * Polls the watch connection every 2 seconds and calls updateConnectStatus only when the state
 * differs from the activity's cached flag.
 */
package com.melridor.run.second.ui;

import com.melridor.run.second.ble.gatt.Watch790Config;

class ConnectionCheckTask implements Runnable {

  final Device790DetailActivity activity;

  ConnectionCheckTask(Device790DetailActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    // Clearing pending posts first keeps only one poll queued if run is triggered again.
    activity.pollHandler.removeCallbacks(activity.pollRunnable);
    if (activity.connected != Watch790Config.DEVICE_CONFIG.isConnected()) {
      activity.connected = Watch790Config.DEVICE_CONFIG.isConnected();
      activity.updateConnectStatus(activity.connected);
    }

    activity.pollHandler.postDelayed(activity.pollRunnable, 2000L);
  }
}
