/*
 * Receives cloud replies for the CareWatch detail screen and switches on msg.what. For 20031, a
 * JSONObject with a non-empty url stores the current time under checkTime, which holds off the
 * next firmware check for a day. While the activity is alive it also offers an update dialog. For
 * 20018, the handler looks for an account whose serviceProvider id is 2 and reports the result
 * through showSyncResult. Any other code goes to handleStatus().
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.melridor.run.second.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class CareWatchMessageHandler extends Handler {

	final DeviceCareWatchDetailActivity activity;

	CareWatchMessageHandler(DeviceCareWatchDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 20031:
			JSONObject accountJson = (JSONObject) msg.obj;
			// A reply without a url stores no time, so the daily check stays open.
			if (accountJson != null && accountJson.optString("url") != null
					&& accountJson.optString("url").length() != 0) {
				Long nowTime = new Date().getTime();
				activity.getSharedPreferences("checkCareWatchfirmware",
						DeviceCareWatchDetailActivity.MODE_MULTI_PROCESS)
						.edit().putLong("checkTime", nowTime).commit();
				// A dialog is built only for an activity that is not finishing, since showing one
				// then can fail.
				if (!activity.isFinishing()) {
					new AlertDialog.Builder(activity)
							.setMessage(String.format(activity
									.getString(R.string.STRING_M1_1_NEW_FIRMWARE_ANDROID),
									activity.getString(R.string.STRING_M3_1_CareWatch),
									accountJson.optString("number")))
							.setNegativeButton(
									R.string.STRING_M1_1_NEW_REMIND_LATER,
									null)
							.setPositiveButton(
									R.string.STRING_M1_1_NEW_UPDATE_NOW,
									new FirmwareUpdateClickListener3(this))
							.show();
				}
			}
			break;
		case 20018:
			JSONArray accountArray = (JSONArray) msg.obj;
			boolean hasFacebookAccount = false;
			// A null array counts as not found.
			if (accountArray != null) {
				for (int i = 0; i < accountArray.length(); i++) {
					JSONObject itemJson = accountArray.optJSONObject(i);
					if (itemJson.optJSONObject("serviceProvider") != null
							&& itemJson.optJSONObject("serviceProvider").optInt(
									"id") == 2) {
						hasFacebookAccount = true;
						break;
					}
				}
			}
			// The first argument, false, is the same value showSyncResult gets from
			// SyncStatusListener2 when items were synced.
			activity.showSyncResult(false, hasFacebookAccount);
			break;
		default:
			activity.handleStatus();
			break;
		}
	}
}
