/*
 * After login, uploads the paired device's data to the cloud for the current account; every other
 * outcome ends pairing. With credentials, it sets up the shared GlobalState session and a CloudApi
 * that replies to the activity's messageHandler. It then sends one inputData entry built from the
 * activity's device. Missing credentials, any exception while building the request, and login
 * failure all lead to completePairing. On login failure this goes through PairingFailRunnable on
 * the UI thread.
 */
package com.melridor.run.second.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

class PairingSyncCallback implements LoginCallback {

	final Pairing820iDeviceActivity activity;

	PairingSyncCallback(Pairing820iDeviceActivity pairing820iDeviceActivity) {
		activity = pairing820iDeviceActivity;
	}
	
	@Override
	public void onResult(boolean showDialog) {
		if (RunUtils.hasLoginCredentials(activity)) {
			if (GlobalState.sessionInfo == null) {
				GlobalState.sessionInfo = new CloudConnection(activity);
			}
			SharedPreferences pref = activity.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
			GlobalState.sessionInfo.setCookie(pref.getString("AuthToken", ""));
			GlobalState.userInfo = new CloudApi(activity.messageHandler);
			try {
				JSONObject inputData = new JSONObject();
				JSONArray inputArray = new JSONArray();
				
				JSONObject inputDataItem = new JSONObject();

				// The request body has the shape {"inputData":[{...}]} with a single item. gid is
				// sent as a string, and memberID is fixed at "1".
				inputDataItem.put("gid", String.valueOf(activity.device.getGid()));
				inputDataItem.put("memberID", "1");
				inputDataItem.put("productLine", activity.device.getProductLine());
				inputDataItem.put("uuid", activity.device.getUuid());
				inputDataItem.put("macAddress", activity.device.getMacAddress());
				// details must hold valid JSON text; otherwise the constructor throws and pairing
				// ends in the catch.
				inputDataItem.put("details", new JSONObject(activity.device.getDetails()));
				// lastSyncTime is formatted to whole seconds in the default time zone. If the
				// value cannot be formatted, the exception also ends pairing.
				inputDataItem.put("lastSyncTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(activity.device.getLastSyncTime()));
				inputArray.put(inputDataItem);

				inputData.put("inputData", inputArray);
				GlobalState.userInfo.updateGroupData(RunUtils.getAccountGid(activity), inputData);
			} catch (Exception e) {
				activity.completePairing();
			}
		} else {
			activity.completePairing();
		}
	}

	@Override
	public void onFailure(int arg0, String arg1) {
		activity.runOnUiThread(new PairingFailRunnable(this));
	}
}
