/*
 * Handles the result of a cloud login for the CareWatch detail screen. When the activity holds
 * login credentials, it reuses or creates the shared CloudConnection in GlobalState, sets its
 * cookie from the stored token, and builds a fresh CloudApi bound to the activity's uiHandler. It
 * then acts on activity.pendingAction, which callers must set before login finishes. A missing
 * login, a JSON error while deleting, or onFailure all end in activity.handleStatus(). onFailure
 * reaches it through CareWatchErrorRunnable on the UI thread.
 */
package com.melridor.run.second.ui;

import android.content.SharedPreferences;

import com.melridor.run.second.R;
import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CareWatchDetailCloudListener implements AuthCallbacks.LoginCallback {

	final DeviceCareWatchDetailActivity activity;

	CareWatchDetailCloudListener(DeviceCareWatchDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(boolean result) {
		// Without credentials nothing is sent and the activity is told to update its status.
		if (RunUtils.hasLoginCredentials(activity)) {
			if (GlobalState.sessionInfo == null) {
				GlobalState.sessionInfo = new CloudConnection(activity);
			}
			// An absent token yields an empty cookie rather than null.
			GlobalState.sessionInfo.setCookie(activity
					.getSharedPreferences("CurrentAccount",
							DeviceCareWatchDetailActivity.MODE_PRIVATE)
					.getString("AuthToken", ""));
			// A new CloudApi is created on every login, replacing any earlier one in GlobalState.
			GlobalState.userInfo = new CloudApi(activity.uiHandler);
			switch (activity.pendingAction) {
			case listUserAccount:
				GlobalState.userInfo.fetchItem(RunUtils.getAccountGid(activity));
				break;
			case deleteDevice:
				try {
					JSONObject inputJson = new JSONObject();
					JSONArray inputArray = new JSONArray();
					JSONObject memberJson = new JSONObject();
					// The body sent is {"inputData":[{"gid":<account
					// gid>,"memberID":"1","productLine":"CareWatch"}]}.
					memberJson.put("gid",
							RunUtils.getAccountGid(activity));
					memberJson.put("memberID", "1");
					memberJson.put("productLine", "CareWatch");
					inputArray.put(memberJson);
					inputJson.put("inputData", inputArray);
					GlobalState.userInfo.saveGroupSettings(
							RunUtils.getAccountGid(activity),
							inputJson);
				} catch (Exception e) {
					// Any exception while building the request skips the save and reports status
					// instead.
					activity.handleStatus();
				}
				break;
			case checkDeviceVersion:
				try {
					SharedPreferences preference = activity
							.getSharedPreferences("checkCareWatchfirmware",
									DeviceCareWatchDetailActivity.MODE_MULTI_PROCESS);
					// The stored time is also written by CareWatchMessageHandler, and it defaults
					// to 0, so the first check always runs. The threshold is 86,400,000 ms, which
					// fits in an int.
					Long lastCheckTime = preference.getLong("checkTime", 0L);
					Long nowTime = new Date().getTime();
					// check the firmware at most once a day
					if (nowTime - lastCheckTime > 1000 * 60 * 60 * 24) {
						JSONObject deviceJson = new JSONObject(
								activity.selectedDevice.getDetails());
						String firmwareVersion = deviceJson
								.optString("firmwareVersion");
						// A device detail without firmwareVersion skips the request.
						if (firmwareVersion.length() != 0) {
							// derive the locale from the translated e-mail label
							String emailLabel = activity
									.getString(R.string.STRING_M0_1_EMAIL);
							// The locale key is chosen by matching the translated e-mail label,
							// and any label not listed keeps en_US.
							String mailBoxKey = "en_US";
							if (emailLabel.equals("E-Mail")) {
								mailBoxKey = "en_US";
							} else if (emailLabel.equals("電子信箱")) {
								mailBoxKey = "zh_TW";
							} else if (emailLabel.equals("电子邮箱")) {
								mailBoxKey = "zh_CN";
							} else if (emailLabel.equals("メールボックス")) {
								mailBoxKey = "ja_JP";
							}
							GlobalState.userInfo.fetchTranslations(firmwareVersion,
									mailBoxKey);
						}
					}
				} catch (JSONException e) {
				}
				break;
			}
		} else {
			// A missing login ends here as well.
			activity.handleStatus();
		}
	}

	@Override
	public void onFailure(int statusCode, String errorString) {
		activity.runOnUiThread(new CareWatchErrorRunnable(this));
	}

}
