/*
 * Acts as the service's timeout task. It clears its own pending post, then either fails the sync
 * or reconnects and re-arms itself for another 60 seconds.
 */
package com.melridor.run.second.ble.sync;

import com.melridor.run.second.ble.gatt.BleManager;

/** Either reconnects and re-arms itself or fails the sync. */
class SyncWatchdog implements Runnable {
    final RunSyncServiceFor820i service;

    SyncWatchdog(RunSyncServiceFor820i service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Removing first leaves only the single copy posted below pending.
        this.service.timeoutHandler.removeCallbacks(this.service.timeoutTask);
        // It fails when syncRetryCount is 0 or exactly equals timeoutSeconds; any other count
        // leads to a reconnect and adds one to totalReconnects.
        if ((this.service.syncRetryCount == 0)
                || (this.service.syncRetryCount == this.service.timeoutSeconds)) {
            this.service.failSync();
            return;
        }
        BleManager.reconnect();
        this.service.timeoutHandler.postDelayed(this.service.timeoutTask, 60000L);
        this.service.totalReconnects++;
    }
}
