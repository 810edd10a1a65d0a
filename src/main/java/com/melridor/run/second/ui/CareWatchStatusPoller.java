/*
 * Self-rescheduling task that checks the care-watch connection every 2000 ms on the activity's
 * handler. It updates the on-screen status only when the connection state has changed since the
 * last check.
 */
package com.melridor.run.second.ui;

import com.melridor.run.second.ble.gatt.CareWatchConfig;

class CareWatchStatusPoller implements Runnable {
    final DeviceCareWatchDetailActivity activity;

    CareWatchStatusPoller(DeviceCareWatchDetailActivity devicecarewatchdetailactivity) {
        super();
        activity = devicecarewatchdetailactivity;
        return;
    }

    @Override
    public void run() {
        // Removing any queued copy first leaves exactly one pending run after the repost below.
        activity.handler.removeCallbacks(activity.refreshRunnable);
        if (activity.connected != CareWatchConfig.profile.isConnected()) {
            activity.connected = CareWatchConfig.profile.isConnected();
            activity.updateConnectionStatus(activity.connected);
        }
        activity.handler.postDelayed(activity.refreshRunnable, 2000L);
    }
}
