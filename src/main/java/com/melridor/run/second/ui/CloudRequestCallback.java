/*
 * Runs once login finishes. With saved credentials it prepares the shared cloud session and then
 * sends the request chosen by the activity's pendingAction; otherwise it hands control back
 * through handleSyncState. GlobalState.sessionInfo is created only when null and then reused,
 * while GlobalState.userInfo is rebuilt on each result.
 */
package com.melridor.run.second.ui;

import android.content.Context;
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

class CloudRequestCallback implements AuthCallbacks.LoginCallback {
	final Device110iPlusDetailActivity activity;

	CloudRequestCallback(Device110iPlusDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(boolean success) {
		if (RunUtils.hasLoginCredentials(activity)) {

			if (GlobalState.sessionInfo == null) {
				GlobalState.sessionInfo = new CloudConnection(activity);
			}

			final SharedPreferences prefs = activity.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
			final String token = prefs.getString("AuthToken", "");
			// The stored AuthToken is applied on every result, so a reused session still gets the
			// latest token.
			GlobalState.sessionInfo.setCookie(token);

			GlobalState.userInfo = new CloudApi(activity.syncHandler);

			// pendingAction is set before login starts: deleteDevice by DeleteDeviceDialogListener
			// and listUserAccount by SyncProgressListener. Values with no case here send nothing.
			switch (activity.pendingAction) {
				case deleteDevice:
					try {
						final JSONObject mac = new JSONObject();
						final JSONArray arr = new JSONArray();
						final JSONObject mac2 = new JSONObject();
						mac2.put("gid", RunUtils.getAccountGid(activity));
						mac2.put("memberID", "1");
						mac2.put("productLine", "GoWatch110iPlus");
						arr.put(mac2);
						mac.put("inputData", arr);
						GlobalState.userInfo.saveGroupSettings(RunUtils.getAccountGid(activity), mac);
					} catch (final Exception e) {
						// Any exception while building or sending the delete request returns
						// control through handleSyncState.
						activity.handleSyncState();
					}
					break;
				case checkDeviceVersion:
					try {
						SharedPreferences sp = activity.getSharedPreferences("check110iPlusfirmware", Context.MODE_MULTI_PROCESS);
						Long lastCheckTime = sp.getLong("checkTime", 0);
						Long currentTime = new Date().getTime();
						// 24 * 3600 * 1000 is 86,400,000 ms, one day; with no stored checkTime the
						// default of 0 makes the first check run.
						if (currentTime - lastCheckTime > 24 * 3600 * 1000) {
							final JSONObject data = new JSONObject(activity.device.getDetails());
							String version = data.optString("firmwareVersion");
							if (version.length() != 0) {
								String language;
								// The request language is inferred from the localized
								// STRING_M0_1_EMAIL text, and any translation not matched falls
								// back to en_US.
								String emailLanguage = activity.getString(R.string.STRING_M0_1_EMAIL);
								if (emailLanguage.equals("E-Mail")) {
									language = "en_US";
								} else if (emailLanguage.equals("電子信箱")) {
									language = "zh_TW";
								} else if (emailLanguage.equals("电子邮箱")) {
									language = "zh_CN";
								} else if (emailLanguage.equals("メールボックス")) {
									language = "ja_JP";
								} else {
									language = "en_US";
								}
								GlobalState.userInfo.fetchResources(version, language);
							}
						}
					} catch (JSONException e) {
					}
					break;
				case listUserAccount:
					GlobalState.userInfo.fetchItem(RunUtils.getAccountGid(activity));
					break;
				default:
					break;
			}

		} else { // not logged in
			activity.handleSyncState();
		}
	}

	@Override
	public void onFailure(final int message, final String error) {
		// The error arguments are not used; runOnUiThread makes handleSyncState run on the main
		// thread whichever thread reports the failure.
		activity.runOnUiThread(new ShowErrorRunnable(this));
	} // onFailure
}
