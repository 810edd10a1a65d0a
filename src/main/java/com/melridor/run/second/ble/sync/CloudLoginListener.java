/*
 * Handles the cloud login result. With stored credentials it sets up the shared session from the
 * saved auth token and a fresh CloudApi, then continues on the UI thread; otherwise it reports a
 * cloud error.
 */
package com.melridor.run.second.ble.sync;

import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

class CloudLoginListener implements AuthCallbacks.LoginCallback {
    final RunSyncServiceFor790 service;

    CloudLoginListener(RunSyncServiceFor790 runSyncServiceFor790) {
        this.service = runSyncServiceFor790;
    }

    @Override
    public void onResult(boolean loginSuccess) {
        // The loginSuccess flag is not consulted; only the stored credentials decide the outcome.
        if (RunUtils.hasLoginCredentials(this.service)) {
            if (GlobalState.sessionInfo == null) {
                // The session object is created once and kept in GlobalState; later logins only
                // replace its cookie.
                GlobalState.sessionInfo = new CloudConnection(this.service);
            }
            GlobalState.sessionInfo.setCookie(this.service.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
            GlobalState.userInfo = new CloudApi(this.service.cloudHandler);
            this.service.activity.runOnUiThread(new CloudLoginSuccessTask(this));
            return;
        }
        this.service.onCloudError();
    }

    @Override
    public void onFailure(int i, String str) {
        this.service.activity.runOnUiThread(new CloudLoginFailTask(this));
    }
}
