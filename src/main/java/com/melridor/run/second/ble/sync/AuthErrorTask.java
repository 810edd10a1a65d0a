/*
 * Runnable that the login callback posts to the UI thread when login fails; it reports a cloud
 * error on the sync service.
 */
package com.melridor.run.second.ble.sync;

class AuthErrorTask implements Runnable {
    final AuthResultCallback callback;

    AuthErrorTask(AuthResultCallback authResultCallback) {
        callback = authResultCallback;
    }

    @Override
    public void run() {
        callback.service.onCloudError();
    }
}
