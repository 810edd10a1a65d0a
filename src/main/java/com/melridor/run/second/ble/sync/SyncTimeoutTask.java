/*
 * On timeout, cancels any still-queued timeoutTask on timeoutHandler and then fails the sync
 * through onSyncFailed.
 */
package com.melridor.run.second.ble.sync;

class SyncTimeoutTask implements Runnable {
    final RunSyncServiceFor790 service;

    SyncTimeoutTask(RunSyncServiceFor790 runSyncServiceFor790) {
        this.service = runSyncServiceFor790;
    }

    @Override
    public void run() {
        this.service.timeoutHandler.removeCallbacks(this.service.timeoutTask);
        this.service.onSyncFailed();
    }
}
