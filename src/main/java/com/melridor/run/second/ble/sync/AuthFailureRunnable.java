/*
 * Runs on the UI thread after a failed cloud login and reports a cloud sync error to the service.
 */
package com.melridor.run.second.ble.sync;

class AuthFailureRunnable implements Runnable {
        final CloudAuthCallback owner;

        AuthFailureRunnable(CloudAuthCallback callback) {
            owner = callback;
        }

        @Override
        public void run() {
            owner.service.onCloudSyncError();
        }
    }
