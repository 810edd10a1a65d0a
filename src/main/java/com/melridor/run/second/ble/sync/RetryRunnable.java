/*
 * Handles a sync timeout for the 110i Plus watch: it either fails the sync, or reconnects the
 * watch and rearms the timeout for another 60 seconds.
 */
package com.melridor.run.second.ble.sync;

import com.melridor.run.second.notification.NotificationListenerForRUN;

class RetryRunnable implements Runnable {
        final RunSyncServiceFor110iPlus service;

        RetryRunnable(RunSyncServiceFor110iPlus syncService) {
            service = syncService;
        }

        @Override
        public void run() {
            // Cleared first so the timeout posted below is the only one pending.
            service.timeoutHandler.removeCallbacks(service.timeoutRunnable);
            // Fails at a retry count of zero or exactly at the limit.
            if (service.retryCount == 0 || service.retryCount == service.syncTimeoutSeconds) {
                service.onSyncFailed();
                return;
            }
            // reconnect the watch and check again in a minute
            NotificationListenerForRUN.disconnectPlus110i();
            NotificationListenerForRUN.connectPlus110i(true);
            service.timeoutHandler.postDelayed(service.timeoutRunnable, 60000);
            service.totalReconnects = service.totalReconnects + 1;
        }
    }
