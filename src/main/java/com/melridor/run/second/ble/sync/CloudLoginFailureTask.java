/*
 * Runs on the UI thread after a failed cloud login and passes control to the service's cloud error
 * handler.
 */
package com.melridor.run.second.ble.sync;

class CloudLoginFailureTask implements Runnable {
    final CloudLoginCallback loginCallback;

    CloudLoginFailureTask(CloudLoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public void run() {
        this.loginCallback.service.handleCloudError();
    }
}
