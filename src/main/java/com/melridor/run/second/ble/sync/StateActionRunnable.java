/*
 * Ends the 110i Plus sync by state: completion after StopActivityTransmission, a cloud sync error
 * in UploadToCloud, and a sync failure in every other state, including a null state.
 */
package com.melridor.run.second.ble.sync;

class StateActionRunnable implements Runnable {
        final RunSyncServiceFor110iPlus service;

        StateActionRunnable(RunSyncServiceFor110iPlus syncService) {
            service = syncService;
        }

        @Override
        public void run() {
            if (service.syncState == RunSyncServiceFor110iPlus.SyncState.StopActivityTransmission) {
                service.onSyncComplete();
            } else if (service.syncState == RunSyncServiceFor110iPlus.SyncState.UploadToCloud) {
                service.onCloudSyncError();
            } else {
                service.onSyncFailed();
            }
        }
    }
