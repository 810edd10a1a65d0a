/*
 * Handles the login result for the XPRO sync service. When credentials are stored, it prepares the
 * shared cloud session and API client and then moves to the UI thread to continue syncing. When
 * there are no credentials, it reports a cloud error; a login failure reports one through
 * AuthErrorTask.
 */
package com.melridor.run.second.ble.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

class AuthResultCallback implements AuthCallbacks.LoginCallback {
    final RunSyncServiceForXPRO service;

    AuthResultCallback(RunSyncServiceForXPRO runSyncServiceForXPRO) {
        service = runSyncServiceForXPRO;
    }

	@Override
	public void onResult(boolean enforced) {
		if (RunUtils.hasLoginCredentials(service)) {
            // The shared connection is created only once and then reused, and only its cookie is
            // refreshed; a missing stored token leaves the cookie empty.
            if (GlobalState.sessionInfo == null) GlobalState.sessionInfo = new CloudConnection(service);
            SharedPreferences userInfo = service.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
            GlobalState.sessionInfo.setCookie(userInfo.getString("AuthToken", ""));
            // A new API client is created on every successful login and routes its results to the
            // service's cloud handler.
            GlobalState.userInfo = new CloudApi(service.cloudResultHandler);
            service.activity.runOnUiThread(new PostAuthTask(this));
        } else service.onCloudError();
	}

	@Override
	public void onFailure(int status, String raw) {
		service.activity.runOnUiThread(new AuthErrorTask(this));
	}
}
