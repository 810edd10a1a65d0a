/*
 * Runs on the UI thread after login and picks the next step: transmission if cloud sync is
 * incomplete, otherwise an upload, or a cloud fetch when both record lists are empty.
 */
package com.melridor.run.second.ble.sync;

class PostAuthTask implements Runnable {
    final AuthResultCallback callback;

    PostAuthTask(AuthResultCallback authResultCallback) {
        callback = authResultCallback;
    }

    @Override
    public void run() {
    	if (callback.service.cloudSyncComplete) {
            if (callback.service.activityRecords.size() == 0 && callback.service.pendingRecords.size() == 0) {
                callback.service.fetchCloudData();
            } else callback.service.uploadActivities();
        } else callback.service.startTransmission();
    }
}
