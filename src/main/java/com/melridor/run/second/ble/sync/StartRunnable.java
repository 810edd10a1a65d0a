/*
 * Runnable whose only action is calling stopLeScanAndWait on the given sync service.
 */
package com.melridor.run.second.ble.sync;

class StartRunnable implements Runnable {
        final RunSyncServiceFor110iPlus service;

        StartRunnable(RunSyncServiceFor110iPlus syncService) {
            service = syncService;
        }

        @Override
        public void run() {
            service.stopLeScanAndWait();
        }
    }
