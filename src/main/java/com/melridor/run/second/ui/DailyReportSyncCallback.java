/*
 * After login, prepares the shared cloud session and starts MyDailyActivity's refresh chain. When
 * credentials exist, it creates GlobalState.sessionInfo if absent and sets its cookie from the
 * saved AuthToken. It then points a new GlobalState.userInfo at the activity's refreshHandler and
 * requests records for the same 15-day window that DailyReportHandler uses. Without credentials,
 * or on login failure, nothing happens.
 */
package com.melridor.run.second.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

class DailyReportSyncCallback implements LoginCallback {

	final MyDailyActivity parent;

	DailyReportSyncCallback(MyDailyActivity dailyReportActivity) {
		parent = dailyReportActivity;
	}
	
	@Override
	public void onResult(boolean showDialog) {
		if (RunUtils.hasLoginCredentials(parent)) {
			if (GlobalState.sessionInfo == null) {
				GlobalState.sessionInfo = new CloudConnection(parent);
			}
			SharedPreferences pref = parent.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
			GlobalState.sessionInfo.setCookie(pref.getString("AuthToken", ""));
			
			// A new CloudApi is made on every call, so later replies go to this activity's
			// refreshHandler rather than to whichever screen set userInfo before.
			GlobalState.userInfo = new CloudApi(parent.refreshHandler);
			Date baseDate = RunUtils.startOfDay(new Date((parent.lastLoadTimestamp - 14*86400)*1000));
			Date laterDate = RunUtils.endOfDay(new Date(parent.lastLoadTimestamp*1000));
			GlobalState.userInfo.fetchRecordsByDate(RunUtils.getAccountGid(parent), baseDate, laterDate);
		}
	}

	@Override
	public void onFailure(int arg0, String arg1) {
	}
}
