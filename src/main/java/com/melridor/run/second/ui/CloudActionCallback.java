/*
 * Runs after a login attempt and turns the activity's pending syncState into one cloud request.
 * With stored credentials it makes sure the shared CloudConnection exists, gives it the saved auth
 * token as its cookie, and builds a new CloudApi bound to the activity's callbackHandler, so
 * replies arrive on that handler. Without credentials, or when login fails, the activity goes back
 * through handleBackState. The success flag itself is never read.
 */
package com.melridor.run.second.ui;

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

class CloudActionCallback implements AuthCallbacks.LoginCallback {

	final DeviceXPRODetailActivity activity;

	CloudActionCallback(DeviceXPRODetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(boolean success) {
		if (RunUtils.hasLoginCredentials(activity)) {
			if (GlobalState.sessionInfo == null) {
				// The connection is created once and kept in GlobalState for later calls; only its
				// cookie is refreshed on each login.
				GlobalState.sessionInfo = new CloudConnection(activity);
			}
			// A missing token gives an empty cookie rather than null.
			GlobalState.sessionInfo.setCookie(activity.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
			GlobalState.userInfo = new CloudApi(this.activity.callbackHandler);
			switch (this.activity.syncState) {
				case listUserAccount:
					GlobalState.userInfo.fetchItem(RunUtils.getAccountGid(activity));
					break;
				case deleteDevice:
					try {
						// Builds {"inputData":[{gid, memberID "1", productLine}]} for
						// saveGroupSettings; any failure while building or sending returns the
						// activity to its back state.
						final JSONObject userSettings = new JSONObject();
						final JSONArray userSettingsInfoArray = new JSONArray();
						final JSONObject member = new JSONObject();
						member.put("gid", RunUtils.getAccountGid(activity));
						member.put("memberID", "1");
						member.put("productLine", "GoWatchXPRO");
						userSettingsInfoArray.put(member);
						userSettings.put("inputData", userSettingsInfoArray);
						GlobalState.userInfo.saveGroupSettings(RunUtils.getAccountGid(activity), userSettings);
					} catch (Exception e) {
						this.activity.handleBackState();
					}
					break;
				case checkDeviceVersion:
					try {
						// A missing checkTime reads as 0, so the first check always passes the
						// one-day gate; FirmwareMessageHandler writes this same key only when a
						// firmware url comes back.
						final long lastCheckTime = activity.getSharedPreferences("checkX_PROfirmware", 4).getLong("checkTime", 0L);
						final Long now = Long.valueOf(new Date().getTime());
						// check the firmware at most once a day
						if (now - lastCheckTime > 86400000L) {
							final JSONObject nowDeviceInfo = new JSONObject(this.activity.watchDevice.getDetails());
							final String version = nowDeviceInfo.optString("firmwareVersion");
							// An empty firmwareVersion skips the request, and a details string
							// that fails to parse is dropped by the empty catch below.
							if (version.length() != 0) {
								// the language is derived from the localized e-mail label
								final String emailLabel = this.activity.getString(R.string.STRING_M0_1_EMAIL);
								// A label that matches none of the branches keeps en_US.
								String locale = "en_US";
								if (emailLabel.equals("E-Mail")) {
									locale = "en_US";
								} else if (emailLabel.equals("電子信箱")) {
									locale = "zh_TW";
								} else if (emailLabel.equals("电子邮箱")) {
									locale = "zh_CN";
								} else if (emailLabel.equals("メールボックス")) {
									locale = "ja_JP";
								}
								GlobalState.userInfo.fetchVersionInfo(version, locale);
							}
						}
					} catch (JSONException e) {
					}
					break;
			}
		} else {
			this.activity.handleBackState();
		}
	}

	@Override
	public void onFailure(int code, String errorMessage) {
		// Posted to the UI thread because it ends in handleBackState, which the other paths call
		// directly.
		this.activity.runOnUiThread(new ErrorRunnable(this));
	}
}
