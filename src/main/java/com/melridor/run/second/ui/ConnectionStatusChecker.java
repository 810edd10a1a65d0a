/*
 * Polls the watch connection every 2000 ms. Each run updates the activity's connected field and
 * its UI only when the state has changed, then posts itself again.
 */
package com.melridor.run.second.ui;

import com.melridor.run.second.ble.gatt.Watch110iConfig;

class ConnectionStatusChecker implements Runnable {
    final Device110iDetailActivity activity;

    ConnectionStatusChecker(Device110iDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Removing any queued copy first keeps at most one pending run, even if refreshRunnable
        // was also posted from somewhere else.
        this.activity.refreshHandler.removeCallbacks(this.activity.refreshRunnable);
        if(this.activity.connected != Watch110iConfig.DEVICE_CONFIG.isConnected()) {
            this.activity.connected = Watch110iConfig.DEVICE_CONFIG.isConnected();
            this.activity.updateConnectionStatus(this.activity.connected);
        }

        this.activity.refreshHandler.postDelayed(this.activity.refreshRunnable, 2000);
    }
}
