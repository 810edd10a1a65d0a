/*
 * Handles cloud replies for the device detail screen, chosen by message.what. A provider list
 * leads to showSyncResult(false, flag), where the flag is set when any entry's serviceProvider has
 * id 2. A firmware reply with a non-empty url records the check time and offers the update in a
 * dialog. Every other code sends the activity back.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.melridor.run.second.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class FirmwareMessageHandler extends Handler {

	final DeviceXPRODetailActivity activity;

	FirmwareMessageHandler(DeviceXPRODetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		JSONArray response;
		int index;
		JSONObject provider;
		JSONObject data;
		final Long now;

		switch (message.what) {
			// Putting default first does not change matching; it catches only codes other than the
			// two cases.
			default:
				this.activity.handleBackState();
				break;
			case 20018:
				response = (JSONArray) message.obj;
				boolean isFitbit = false;
				if (response != null) {
					for (index = 0; index < response.length(); index += 1) {
						provider = response.optJSONObject(index);
						if (provider.optJSONObject("serviceProvider") != null
								&& provider.optJSONObject("serviceProvider").optInt("id") == 2) {
							isFitbit = true;
							break;
						}
					}
				}
				this.activity.showSyncResult(false, isFitbit);
				break;
			case 20028:
				data = (JSONObject) message.obj;
				// Saving checkTime only here means CloudActionCallback's daily gate resets only
				// when an update is offered; replies without a url leave the next check open.
				if (data != null && data.optString("url") != null && data.optString("url").length() != 0) {
					now = Long.valueOf(new Date().getTime());
					this.activity.getSharedPreferences("checkX_PROfirmware", 4).edit().putLong("checkTime", now).commit();
					if (!this.activity.isFinishing()) {
						new AlertDialog.Builder(this.activity).setMessage(String.format(this.activity.getString(R.string.STRING_M1_1_NEW_FIRMWARE_ANDROID), new Object[]{ this.activity.getString(R.string.STRING_M3_1_XPRO), data.optString("number") })).setNegativeButton(R.string.STRING_M1_1_NEW_REMIND_LATER, null).setPositiveButton(R.string.STRING_M1_1_NEW_UPDATE_NOW, new FirmwareUpdateClickListener4(this)).show();
					}
				}
				break;
		}
	}
}
