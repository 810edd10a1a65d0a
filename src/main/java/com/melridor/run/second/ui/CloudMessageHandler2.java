package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melridor.run.second.R;

import java.util.Date;

import org.json.JSONObject;

/**
 * Firmware check replies (20027-20032) on the activities home: a reply with an update address
 * stores the check time and offers the update, then the chain of checks moves on to the next model.
 */
class CloudMessageHandler2 extends Handler {

	final MyActivitiesActivity activity;
	/** Display name of the watch whose update is offered. */
	String firmwareDevice = "";

	CloudMessageHandler2(MyActivitiesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (!activity.isDeviceErrorCode(msg.what))
			return;
		String prefsName;
		int nameId;
		switch (msg.what) {
		case 20027:
			prefsName = "check820ifirmware";
			nameId = R.string.STRING_M3_1_820i;
			break;
		case 20028:
			prefsName = "checkX_PROfirmware";
			nameId = R.string.STRING_M3_1_XPRO;
			break;
		case 20029:
			prefsName = "check110ifirmware";
			nameId = R.string.STRING_M3_1_110i;
			break;
		case 20030:
			prefsName = "check110iPlusfirmware";
			nameId = R.string.STRING_M3_1_110iPlus;
			break;
		case 20031:
			prefsName = "checkCareWatchfirmware";
			nameId = R.string.STRING_M3_1_CareWatch;
			break;
		default:
			prefsName = "check790firmware";
			nameId = R.string.STRING_M3_1_790;
			break;
		}
		// The 790 answers with a change-log page, the other watches with an update address.
		JSONObject reply = (msg.arg1 == 10001) ? (JSONObject) msg.obj : null;
		String url = (reply == null) ? "" : reply.optString(msg.what == 20032 ? "changeLog" : "url");
		if (url.length() != 0) {
			activity.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS).edit()
					.putLong("checkTime", new Date().getTime()).commit();
			firmwareDevice = activity.getString(nameId);
			if (!activity.isFinishing()) {
				new AlertDialog.Builder(activity)
						.setMessage(String.format(activity.getString(R.string.STRING_M1_1_NEW_FIRMWARE_ANDROID),
								firmwareDevice, reply.optString("number")))
						.setNegativeButton(R.string.STRING_M1_1_NEW_REMIND_LATER, null)
						.setPositiveButton(R.string.STRING_M1_1_NEW_UPDATE_NOW, msg.what == 20032
								? new OpenFullMapClickListener(this, url) : new RemindFirmwareUpdateClickListener(this))
						.show();
			}
		}
		switch (msg.what) {
		case 20027:
			activity.afterFirmware820iChecked();
			break;
		case 20028:
			activity.afterFirmwareXProChecked();
			break;
		case 20029:
			activity.afterFirmware110iChecked();
			break;
		case 20030:
			activity.afterFirmware110iPlusChecked();
			break;
		case 20031:
			activity.afterFirmwareCareWatchChecked();
			break;
		default:
			activity.afterFirmware790Checked();
			break;
		}
	}
}
