/*
 * Runs the 110i search activity's back-click handling with a null view; the cloud sync callback
 * posts it to the UI thread when login fails.
 */
package com.melridor.run.second.ui;

class Searh110iBackClickRunnable implements Runnable {
    final Searh110iCloudSyncCallback callback;

    Searh110iBackClickRunnable(Searh110iCloudSyncCallback sca) {
        this.callback = sca;
    }

    public void run() {
        callback.activity.onBackClicked(null);
    }
}
