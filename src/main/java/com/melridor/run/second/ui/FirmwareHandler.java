/*
 * Handles cloud replies on the UI thread. Message 20032 carries a firmware JSON object; when its
 * changeLog is non-empty, the handler stores the check time and offers to open that link. Message
 * 20018 carries an account list, which is scanned for an entry whose serviceProvider id is 2, and
 * the outcome goes to showSyncResult. Every other message falls through to handleState.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.melridor.run.second.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class FirmwareHandler extends Handler{

	final Device790DetailActivity activity;
	
	FirmwareHandler(Device790DetailActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message paramMessage) {
		switch (paramMessage.what){
		case 20032:
			if (paramMessage.obj != null) {
				JSONObject json = (JSONObject) paramMessage.obj;
				// optString returns an empty string for a missing key, so the length test is what
				// filters.
				if (json.optString("changeLog") != null) {
					if (json.optString("changeLog").length() != 0){
						final String url = json.optString("changeLog");
						Long currentTime = new Date().getTime();
						SharedPreferences preferences = activity.getSharedPreferences("check790firmware", Context.MODE_MULTI_PROCESS);
						// Saving the time here makes the daily throttle in the login callback skip
						// the next 24 hours, even if the user picks remind later.
						preferences.edit().putLong("checkTime", currentTime).commit();
						//彈出視窗後詢問是否更新
						if (!activity.isFinishing()){
							new AlertDialog.Builder(activity).setMessage(String.format(activity.getString(R.string.STRING_M1_1_NEW_FIRMWARE_ANDROID), activity.getString(R.string.STRING_M3_1_790), json.optString("number")))
							.setNegativeButton(R.string.STRING_M1_1_NEW_REMIND_LATER, null)
							.setPositiveButton(R.string.STRING_M1_1_NEW_UPDATE_NOW, new OpenUpdateUrlListener(FirmwareHandler.this, url)).show();
						}
					}
				}
			}
			break;
		case 20018:
			boolean isCarewatchExist = false;
			JSONArray localJsonArray = (JSONArray) paramMessage.obj;
			if (localJsonArray != null) {
				for (int i = 0; i < localJsonArray.length(); i++) {
					JSONObject watchData = localJsonArray.optJSONObject(i);
					if (watchData.optJSONObject("serviceProvider") != null) {
						if (watchData.optJSONObject("serviceProvider").optInt("id") == 2) {
							isCarewatchExist = true;
							break;
						}
					}
				}
			}
			// A null array also reaches this line and reports no matching entry.
			activity.showSyncResult(false, isCarewatchExist);
			break;
		default:
			activity.handleState();
			break;
		}
	}
}
