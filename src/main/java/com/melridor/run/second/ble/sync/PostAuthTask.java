package com.melridor.run.second.ble.sync;

/**
 * Chooses the next step after login on the UI thread.
 */
class PostAuthTask implements Runnable {
    final AuthResultCallback callback;

    PostAuthTask(AuthResultCallback authResultCallback) {
        callback = authResultCallback;
    }

    @Override
    public void run() {
    	if (callback.service.cloudSyncStarted) {
            // Nothing collected from the watch means download only; otherwise laps are uploaded
            // first.
            if (callback.service.activities.size() == 0 && callback.service.laps.size() == 0) {
                callback.service.fetchNewDataFromCloud();
            } else callback.service.uploadLaps();
        } else callback.service.startTransmission();
    }
}
