/*
 * Acts only if the sync is still in GetFitnessData: it marks the service connected and requests an
 * RSSI read from the watch config; after a state change a late run does nothing.
 */
package com.melridor.run.second.ble.sync;

import com.melridor.run.second.ble.gatt.Watch110iPlusConfig;

class FitnessStartRunnable implements Runnable {
        final RunSyncServiceFor110iPlus service;

        FitnessStartRunnable(RunSyncServiceFor110iPlus syncService) {
            service = syncService;
        }

        @Override
        public void run() {
            if (service.syncState == RunSyncServiceFor110iPlus.SyncState.GetFitnessData) {
                service.connected = true;
                Watch110iPlusConfig.DEVICE_CONFIG.readRssi();
            }
        }
    }
