/*
 * Handles the login result for the 110i sync service. When RunUtils reports stored credentials, it
 * sets up the shared GlobalState session and API objects and then moves the next sync step onto
 * the activity's UI thread. If there are no credentials, or the login fails, control goes to the
 * service's cloud error handler: directly from onResult, or through a UI-thread task from
 * onFailure.
 */
package com.melridor.run.second.ble.sync;

import android.content.Context;

import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

class AuthCallback implements LoginCallback {
	final RunSyncServiceFor110i service;
	
	AuthCallback(RunSyncServiceFor110i service) {
		this.service = service;
	}
	
	@Override
	public void onResult(boolean result) {
		if(RunUtils.hasLoginCredentials(service)) {
			// The session object is created only once and then reused, so later logins only
			// refresh its cookie.
			if(GlobalState.sessionInfo == null) {
				GlobalState.sessionInfo = new CloudConnection(service);		
			}
			// If no AuthToken is saved, the default "" is set as the cookie rather than null.
			GlobalState.sessionInfo.setCookie(service.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE).getString("AuthToken", ""));
			GlobalState.userInfo = new CloudApi(service.messageHandler);
			service.activity.runOnUiThread(new PostAuthTask2(this));
		} else {
			service.onCloudError();
		}
	}

	@Override
	public void onFailure(int errorCode, String errorMessage) {
		service.activity.runOnUiThread(new ErrorTask(this));
	}
}
