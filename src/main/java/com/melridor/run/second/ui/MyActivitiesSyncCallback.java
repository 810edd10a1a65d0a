package com.melridor.run.second.ui;

import android.content.Context;

import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

import java.util.Date;

/**
 * Cloud login of the activities home. Online, the download of the month so far starts (20020), its
 * replies going to the home's CloudMessageHandler2; otherwise the page is refreshed with the
 * offline banner. Both run on the UI thread.
 */
class MyActivitiesSyncCallback implements AuthCallbacks.LoginCallback, Runnable {

	final MyActivitiesActivity activity;
	private boolean online;

	MyActivitiesSyncCallback(MyActivitiesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(boolean result) {
		// Online is decided by the stored credentials, not by the result passed in.
		online = RunUtils.hasLoginCredentials(activity);
		if (online) {
			// The connection is made once and reused, but its cookie is refreshed from the stored
			// token on every login.
			if (GlobalState.sessionInfo == null)
				GlobalState.sessionInfo = new CloudConnection(activity);
			GlobalState.sessionInfo.setCookie(activity.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE)
					.getString("AuthToken", ""));
			// A new CloudApi sends its replies to the home's handler.
			GlobalState.userInfo = new CloudApi(activity.uiHandler);
		}
		// The callback may arrive off the UI thread.
		activity.runOnUiThread(this);
	}

	@Override
	public void onFailure(int code, String message) {
		online = false;
		activity.runOnUiThread(this);
	}

	@Override
	public void run() {
		if (online) {
			Date from = new Date();
			// The first day of this month at the current time of day: the 15th at 10:30 becomes
			// the 1st at 10:30.
			from.setDate(1);
			GlobalState.userInfo.fetchMergedRecords(RunUtils.getAccountGid(activity), from, new Date(), true);
		} else
			activity.refreshActivities(true, false);
	}
}
