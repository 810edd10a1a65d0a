/*
 * Calls the service's onScanComplete, so that step can be posted to a handler or a thread.
 */
package com.melridor.run.second.ble.sync;

class ServiceStartTask implements Runnable {
    final RunSyncServiceFor820i service;

    ServiceStartTask(RunSyncServiceFor820i service) {
        this.service = service;
    }

    @Override
    public void run() {
        this.service.onScanComplete();
    }
}
