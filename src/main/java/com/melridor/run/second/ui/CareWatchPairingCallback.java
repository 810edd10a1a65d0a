/*
 * Handles the login step of care-watch pairing by uploading the activity's device record to the
 * cloud, and goes back on any failure. It reuses the app-wide session and replaces the app-wide
 * API object with one bound to the activity's UI handler, so that replies arrive there.
 */
package com.melridor.run.second.ui;

import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

class CareWatchPairingCallback implements AuthCallbacks.LoginCallback {

	final SearhCareWatchDeviceActivity activity;

	CareWatchPairingCallback(SearhCareWatchDeviceActivity p1) {
		super();
		activity = p1;
	}

	@Override
	public void onResult(boolean res) {
		// The result flag is not consulted; stored credentials alone decide whether the upload is
		// tried.
		if (RunUtils.hasLoginCredentials(activity)) {
			if (GlobalState.sessionInfo == null)
				GlobalState.sessionInfo = new CloudConnection(activity);
			// One shared connection is created on first use, and its cookie is refreshed from the
			// stored token on every call; a missing token gives an empty cookie.
			GlobalState.sessionInfo.setCookie(activity.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));

			GlobalState.userInfo = new CloudApi(activity.uiHandler);

			try {
				JSONObject jo = new JSONObject();
				JSONArray ja = new JSONArray();
				JSONObject chObj = new JSONObject();
				chObj.put("gid", String.valueOf(activity.deviceInfo.getGid()));
				chObj.put("memberID", "1");
				chObj.put("productLine", activity.deviceInfo.getProductLine());
				chObj.put("uuid", activity.deviceInfo.getUuid());
				chObj.put("macAddress", activity.deviceInfo.getMacAddress());
				// details must be a JSON string. Text that does not parse throws and reaches the
				// catch, which leaves the screen.
				chObj.put("details", new JSONObject(activity.deviceInfo.getDetails()));
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				chObj.put("lastSyncTime", format.format(activity.deviceInfo.getLastSyncTime()));
				ja.put(chObj);
				jo.put("inputData", ja);
				GlobalState.userInfo.updateGroupData(RunUtils.getAccountGid(activity), jo);
			} catch (Exception e) {
				activity.onBackClicked(null);
			}

		} else
			activity.onBackClicked(null);
		}

	@Override
	public void onFailure(int p1, String p2) {
		activity.runOnUiThread(new CareWatchBackRunnable(this));
	}
}
