/*
 * Handles the outcome of a cloud login. On a result, it checks stored credentials and sets up the
 * shared session and API objects in GlobalState, then hands the next step to PostLoginTask on the
 * UI thread. On failure, it posts CloudLoginFailureTask.
 */
package com.melridor.run.second.ble.sync;

import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

/** Posts the post-login flow back onto the UI thread. */
class CloudLoginCallback implements AuthCallbacks.LoginCallback {
    final RunSyncServiceFor820i service;

    CloudLoginCallback(RunSyncServiceFor820i service) {
        this.service = service;
    }

    @Override
    public void onResult(boolean success) {
        // The success flag is not read; only whether stored login credentials exist decides
        // between the error path and continuing.
        if (!RunUtils.hasLoginCredentials(this.service)) {
            this.service.handleCloudError();
            return;
        }
        // The session object is created once and reused, and only its cookie is refreshed on each
        // result.
        if (GlobalState.sessionInfo == null) {
            GlobalState.sessionInfo = new CloudConnection(this.service);
        }
        GlobalState.sessionInfo.setCookie(
                this.service.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
        // A new CloudApi is built on every result, bound to the service's upload handler.
        GlobalState.userInfo = new CloudApi(this.service.uploadHandler);
        this.service.activity.runOnUiThread(new PostLoginTask(this));
    }

    @Override
    public void onFailure(int statusCode, String responseBody) {
        this.service.activity.runOnUiThread(new CloudLoginFailureTask(this));
    }
}
