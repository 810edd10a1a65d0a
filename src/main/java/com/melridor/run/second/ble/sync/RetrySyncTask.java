/*
 * Drives reconnect attempts for the 110i sync. Unless retryCount says the work is done, it drops
 * and reopens the device link, schedules scanRetryTask again a minute later and counts the attempt
 * in reconnectCount; otherwise it finishes the sync.
 */
package com.melridor.run.second.ble.sync;

import com.melridor.run.second.notification.NotificationListenerForRUN;

class RetrySyncTask implements Runnable {
    final RunSyncServiceFor110i service;

    RetrySyncTask(RunSyncServiceFor110i runSyncServiceFor110i) {
        this.service = runSyncServiceFor110i;
    }

    @Override
    public void run() {
        // Removing first keeps at most one pending scanRetryTask, since a new one may be posted
        // below.
        this.service.handler.removeCallbacks(this.service.scanRetryTask);
        // A retryCount of zero, or one equal to defaultTimeout, counts as done and finishes
        // instead of retrying.
        if (this.service.retryCount != 0 && this.service.retryCount != this.service.defaultTimeout) {
            NotificationListenerForRUN.disconnect110i();
            NotificationListenerForRUN.connect110i(true);
            this.service.handler.postDelayed(this.service.scanRetryTask, 60000);
            RunSyncServiceFor110i runSyncServiceFor110i = this.service;
            runSyncServiceFor110i.reconnectCount = runSyncServiceFor110i.reconnectCount + 1;
        } else {
            this.service.finishSync();
        }
    }
}
