/*
 * Turns cloud replies, delivered as Messages, into updates on the 110iPlus detail activity. Code
 * 20018 carries a JSON array of groups, and onSyncFinished is told whether any group has a
 * serviceProvider with id 2. Code 20030 carries firmware info; when its url is non-empty, it
 * records the check time and, unless the activity is finishing, offers an update dialog. Every
 * other code falls back to handleSyncState.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Message;

import com.melridor.run.second.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class CloudMessageHandler extends Handler {

	final Device110iPlusDetailActivity activity;

	CloudMessageHandler(Device110iPlusDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(final Message msg) {
		boolean success = false;
		switch (msg.what) {
			case 20018:
				JSONArray uploadArray = (JSONArray) msg.obj;
				if (uploadArray != null) {
					for (int i = 0; i < uploadArray.length(); i++) { // list all
																		// records
						// pick group
						final JSONObject group = uploadArray.optJSONObject(i);
						if (group.optJSONObject("serviceProvider") != null
								&& group.optJSONObject("serviceProvider").optInt("id") == 2) {
							success = true;
							break;
						}
					} // for
				} // if
				// Reached for a null array too, so a missing or empty result reports success as
				// false; the first argument is always false here.
				activity.onSyncFinished(false, success);
				break;
			case 20030:
				JSONObject firmwareInfo = (JSONObject) msg.obj;
				if (firmwareInfo == null || firmwareInfo.optString("url") == null || firmwareInfo.optString("url").length() == 0) {

				} else {
					Long currentTime = new Date().getTime();
					SharedPreferences sp = activity.getSharedPreferences("check110iPlusfirmware", Context.MODE_MULTI_PROCESS);
					Editor e = sp.edit();
					// Saved before the dialog, so CloudRequestCallback skips the next firmware
					// check for 24 hours even when the activity is finishing and no dialog
					// appears.
					e.putLong("checkTime", currentTime).commit();
					if (!activity.isFinishing()) {
						new AlertDialog.Builder(activity)
							.setMessage(
								String.format(activity.getString(R.string.STRING_M1_1_NEW_FIRMWARE_ANDROID),
									activity.getString(R.string.STRING_M3_1_110iPlus), firmwareInfo.optString("number")))
							.setNegativeButton(R.string.STRING_M1_1_NEW_REMIND_LATER, null)
							.setPositiveButton(R.string.STRING_M1_1_NEW_UPDATE_NOW, new FirmwareUpdateClickListener2(this))
							.show();
					}
				}
				break;
			default:
				activity.handleSyncState();
				break;
		}
	}
}
