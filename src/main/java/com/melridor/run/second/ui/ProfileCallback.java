/*
 * Handles the result of the cloud login. Whatever the result value, it makes sure a
 * CloudConnection exists and restores the stored auth token as its cookie. It then creates a fresh
 * CloudApi bound to the activity's uiHandler, so that cloud replies reach that handler. The
 * activity's profileSaved and isFromMenu flags decide which request is sent next. A login failure
 * instead posts ProfileErrorRunnable to the UI thread.
 */
package com.melridor.run.second.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

/* 登入雲端之回呼方法，重新下載資料至本機 */
class ProfileCallback implements AuthCallbacks.LoginCallback {

	final ProfileActivity activity;

	ProfileCallback(ProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(final boolean result) {
		if (GlobalState.sessionInfo == null) {
			GlobalState.sessionInfo = new CloudConnection(this.activity);
		}
		SharedPreferences sp_CurrentAccount = this.activity
				.getSharedPreferences("CurrentAccount",
						Context.MODE_PRIVATE);
		// If no token is stored, an empty string is set as the cookie.
		GlobalState.sessionInfo.setCookie(sp_CurrentAccount.getString("AuthToken", ""));

		// A new CloudApi replaces the previous one on every login result.
		GlobalState.userInfo = new CloudApi(this.activity.uiHandler);

		// If the profile was not saved, it is fetched (after the family devices when the screen
		// was not opened from the menu). A saved profile first uploads its weight record.
		if (!this.activity.profileSaved) {
			if (this.activity.isFromMenu) {
				GlobalState.userInfo.leaveGroup(RunUtils.getAccountGid(this.activity));
			} else {
				GlobalState.userInfo.deleteGroupItem(RunUtils.getAccountGid(this.activity));
			}
		} else {
			GlobalState.userInfo.submitWeightData(RunUtils.getAccountGid(this.activity),
					this.activity.profileRecord.toInputDataJson());
		}
	}

	@Override
	public void onFailure(int errorCode, String errorMessage) {
		this.activity.runOnUiThread(new ProfileErrorRunnable(this));
	}

}
