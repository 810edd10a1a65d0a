/*
 * Continues after a cloud login on the UI thread. When cloud sync has started, it fetches cloud
 * data if there are no activities, or else starts uploading. Otherwise it starts activity
 * transmission.
 */
package com.melridor.run.second.ble.sync;

class PostLoginTask implements Runnable {
    final CloudLoginCallback loginCallback;

    PostLoginTask(CloudLoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public void run() {
        if (this.loginCallback.service.cloudSyncStarted) {
            this.loginCallback.service.uploadIndex = 0;
            if (this.loginCallback.service.activities.size() == 0) {
                this.loginCallback.service.fetchCloudData();
                return;
            }
            // The counters and state are reset before uploadActivity is called, so the upload
            // begins at index 0 in the UploadToCloud state.
            this.loginCallback.service.uploadedActivityCount = 0;
            this.loginCallback.service.syncState = RunSyncServiceFor820i.SyncState.UploadToCloud;
            this.loginCallback.service.uploadActivity();
            return;
        }
        this.loginCallback.service.startActivityTransmission();
    }
}
