/*
 * Picks the service's next step from the current sync state. The EPO fetch, start and stop states
 * check the uploaded size. The EPO sending state sends the next record until the fifth. The
 * finished states complete the sync, and cloud upload reports a cloud error.
 */
package com.melridor.run.second.ble.sync;

class StateDispatchTask implements Runnable {
    final RunSyncServiceFor820i service;

    StateDispatchTask(RunSyncServiceFor820i service) {
        this.service = service;
    }

    @Override
    public void run() {
        if ((this.service.syncState == RunSyncServiceFor820i.SyncState.fetchEPOFileFromCloud)
                || (this.service.syncState == RunSyncServiceFor820i.SyncState.startSendingEPOData)
                || (this.service.syncState == RunSyncServiceFor820i.SyncState.stopSendingEPOData)) {
            this.service.checkUploadedSize();
        } else if (this.service.syncState == RunSyncServiceFor820i.SyncState.sendEPOData) {
            // The index stops at 5. At 4 it becomes 5 and sends; at 5 the size check runs instead.
            if (this.service.epoRecordIndex < 5) {
                this.service.epoRecordIndex++;
                this.service.sendEpoChunks();
            } else {
                this.service.checkUploadedSize();
            }
        } else if ((this.service.syncState == RunSyncServiceFor820i.SyncState.StopActivityTransmission)
                || (this.service.syncState == RunSyncServiceFor820i.SyncState.End)) {
            this.service.completeSync();
        } else if (this.service.syncState == RunSyncServiceFor820i.SyncState.UploadToCloud) {
            this.service.handleCloudError();
        } else {
            // Every state not listed above, including the NMEA stage, ends in a failed sync.
            this.service.failSync();
        }
    }
}
