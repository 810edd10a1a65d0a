/*
 * After login, sets up the shared cloud session and calls fetchAll for NewDeviceRecommendActivity,
 * whose handler receives the replies. Missing credentials show the error at once. A login failure
 * shows it through RecommendDeviceFailRunnable on the UI thread.
 */
package com.melridor.run.second.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

class RecommendDeviceSyncCallback implements LoginCallback {

	final NewDeviceRecommendActivity activity;

	RecommendDeviceSyncCallback(NewDeviceRecommendActivity newDeviceRecommendActivity) {
		activity = newDeviceRecommendActivity;
	}
	
	@Override
	public void onResult(boolean showDialog) {
		if (RunUtils.hasLoginCredentials(activity)) {
			if (GlobalState.sessionInfo == null) {
				GlobalState.sessionInfo = new CloudConnection(activity);
			}
			SharedPreferences pref = activity.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
			// An existing session object is reused, but its cookie is always reset from the
			// AuthToken stored in the CurrentAccount preferences.
			GlobalState.sessionInfo.setCookie(pref.getString("AuthToken", ""));
			GlobalState.userInfo = new CloudApi(activity.handler);
			GlobalState.userInfo.fetchAll();
		} else {
			activity.showError();
		}
	}

	@Override
	public void onFailure(int arg0, String arg1) {
		activity.runOnUiThread(new RecommendDeviceFailRunnable(this));
	}
}
