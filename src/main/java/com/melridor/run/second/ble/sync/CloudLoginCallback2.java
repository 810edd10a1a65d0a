/*
 * Handles the result of a cloud login for the watch sync service. On success it prepares the
 * shared cloud session in GlobalState and then hands the next step to LoginSuccessTask on the UI
 * thread; on failure it calls the service's cloud error handling.
 */
package com.melridor.run.second.ble.sync;

import android.content.Context;

import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

class CloudLoginCallback2 implements AuthCallbacks.LoginCallback {
    final RunSyncServiceForCareWatch service;

    CloudLoginCallback2(RunSyncServiceForCareWatch runSyncService) {
        this.service = runSyncService;
    }

    @Override
    public void onFailure(int httpResponseCode, String message) {
        // The error handling is posted to the host activity's UI thread rather than run on the
        // callback's thread.
        this.service.hostActivity.runOnUiThread(new LoginFailureTask(this));
    }

    @Override
    public void onResult(boolean b) {
        // The boolean result is not consulted; success is decided only by whether login
        // credentials are stored.
        if (RunUtils.hasLoginCredentials(this.service)) {
            if (GlobalState.sessionInfo == null) {
                GlobalState.sessionInfo = new CloudConnection(
                        this.service);
            }
            // The cookie is set from the stored AuthToken on every successful login, even when the
            // connection object already existed.
            GlobalState.sessionInfo.setCookie(this.service
                    .getSharedPreferences("CurrentAccount",
                            Context.MODE_PRIVATE).getString(
                            "AuthToken", ""));
            GlobalState.userInfo = new CloudApi(this.service.messageHandler);
            this.service.hostActivity.runOnUiThread(new LoginSuccessTask(this));
            return;
        }
        // Without credentials, the error path runs directly on the calling thread, not through
        // runOnUiThread.
        this.service.onCloudError();
    }
}
