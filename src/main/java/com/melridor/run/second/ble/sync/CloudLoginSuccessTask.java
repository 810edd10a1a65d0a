/*
 * After login, continues on the UI thread with the pending cloud upload if one is flagged, and
 * otherwise starts counting the activities on the device.
 */
package com.melridor.run.second.ble.sync;

class CloudLoginSuccessTask implements Runnable {
    final CloudLoginListener listener;

    CloudLoginSuccessTask(CloudLoginListener cloudLoginListener) {
        this.listener = cloudLoginListener;
    }

    @Override
    public void run() {
        if (this.listener.service.cloudSyncPending) {
            this.listener.service.startCloudUpload();
        } else {
            this.listener.service.requestActivityCount();
        }
    }
}
