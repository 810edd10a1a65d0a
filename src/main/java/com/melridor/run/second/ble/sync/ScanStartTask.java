/*
 * Runnable that, when run, calls selectDevice on the sync service to pick the device.
 */
package com.melridor.run.second.ble.sync;

class ScanStartTask implements Runnable {
    final RunSyncServiceFor790 service;

    ScanStartTask(RunSyncServiceFor790 runSyncServiceFor790) {
        this.service = runSyncServiceFor790;
    }

    @Override
    public void run() {
        this.service.selectDevice();
    }
}
