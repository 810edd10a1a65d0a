/*
 * Handles a download for the service by ignoring the file-name and progress events and acting only
 * on the reported status.
 */
package com.melridor.run.second.ble.sync;

import com.talribex.config.EnvironmentConfig;
import tw.com.velrenia.net.ApkDownloader;

/** Reloads the EPO file from storage once the download reports a status. */
class ApkDownloadCallback implements ApkDownloader.taskCallback {
    final RunSyncServiceFor820i service;

    ApkDownloadCallback(RunSyncServiceFor820i service) {
        this.service = service;
    }

    @Override
    public void doPostExecute(String fileName) {
    }

    @Override
    public void doInBackground(int progress) {
    }

    @Override
    public void doPostStatus(EnvironmentConfig.ResultStatus status) {
        // Both branches call loadEpoFromStorage, so a finished status and any other status lead to
        // the same reload of whatever file is stored.
        if (status == EnvironmentConfig.ResultStatus.finish) {
            this.service.loadEpoFromStorage();
        } else {
            this.service.loadEpoFromStorage();
        }
    }
}
