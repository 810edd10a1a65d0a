/*
 * Lets CloudSyncCallback's failure path run the activity's handleSyncState on the UI thread.
 */
package com.melridor.run.second.ui;

class CloudErrorRunnable implements Runnable {
    final CloudSyncCallback callback;

    CloudErrorRunnable(CloudSyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.activity.handleSyncState();
    }
}
