/*
 * Handles the cloud login result for the 110i Plus sync service. On a result it checks
 * credentials, sets up the shared session and API objects in GlobalState, then posts
 * AuthSuccessRunnable to the UI thread; on failure it posts AuthFailureRunnable, which reports a
 * cloud sync error.
 */
package com.melridor.run.second.ble.sync;

import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

class CloudAuthCallback implements AuthCallbacks.LoginCallback {
        final RunSyncServiceFor110iPlus service;

        CloudAuthCallback(RunSyncServiceFor110iPlus syncService) {
            service = syncService;
        }

        @Override
        public void onResult(boolean state) {
            // The state flag is not read; only RunUtils.hasLoginCredentials decides whether the
            // login counts.
            if (!RunUtils.hasLoginCredentials(service)) {
                service.onCloudSyncError();
                return;
            }
            // The session object is created once and kept for later logins.
            if (GlobalState.sessionInfo == null) {
                GlobalState.sessionInfo = new CloudConnection(service);
            }
            // The token stored under AuthToken in CurrentAccount becomes the cookie; an absent
            // entry gives an empty cookie.
            GlobalState.sessionInfo.setCookie(
                    service.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
            // The API object is replaced on every login and built on the service's syncHandler.
            GlobalState.userInfo = new CloudApi(service.syncHandler);
            service.activity.runOnUiThread(new AuthSuccessRunnable(this));
        }

        @Override
        public void onFailure(int errorCode, String message) {
            // errorCode and message are not used.
            service.activity.runOnUiThread(new AuthFailureRunnable(this));
        }
    }
