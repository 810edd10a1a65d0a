/*
 * Runnable whose only action is to call the XPRO sync service's scan-finished handler.
 */
package com.melridor.run.second.ble.sync;

class XproScanStartTask implements Runnable {
    final RunSyncServiceForXPRO service;

    XproScanStartTask(RunSyncServiceForXPRO runSyncServiceForXPRO) {
        service = runSyncServiceForXPRO;
    }

    @Override
    public void run() {
        service.onScanFinished();
    }
}
