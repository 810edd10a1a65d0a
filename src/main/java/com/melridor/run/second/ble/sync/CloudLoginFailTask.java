/*
 * Runs on the UI thread after a failed cloud login and ends the cloud phase through onCloudError.
 */
package com.melridor.run.second.ble.sync;

class CloudLoginFailTask implements Runnable {
    final CloudLoginListener listener;

    CloudLoginFailTask(CloudLoginListener cloudLoginListener) {
        this.listener = cloudLoginListener;
    }

    @Override
    public void run() {
        this.listener.service.onCloudError();
    }
}
