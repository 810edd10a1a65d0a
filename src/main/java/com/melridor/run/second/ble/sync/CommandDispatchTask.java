/*
 * Ends the current phase when run: in UploadToCloud it reports a cloud error, and in any other
 * state the whole sync fails.
 */
package com.melridor.run.second.ble.sync;

class CommandDispatchTask implements Runnable {
    final RunSyncServiceFor790 service;

    CommandDispatchTask(RunSyncServiceFor790 runSyncServiceFor790) {
        this.service = runSyncServiceFor790;
    }

    @Override
    public void run() {
        if (this.service.state == RunSyncServiceFor790.SyncState.UploadToCloud) {
            this.service.onCloudError();
        } else {
            this.service.onSyncFailed();
        }
    }
}
