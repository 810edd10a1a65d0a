/*
 * Opens the firmware reminder screen when the Update now button of CloudMessageHandler's firmware
 * dialog is pressed, passing the 110iPlus's localized name as deviceName. The activity is reached
 * through the handler's field.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.melridor.run.second.R;

class FirmwareUpdateClickListener2 implements DialogInterface.OnClickListener {

	final CloudMessageHandler handler;

	FirmwareUpdateClickListener2(CloudMessageHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		handler.activity.startActivity(new Intent(handler.activity, RemindFirmwareUpdateActivity.class)
				.putExtra("deviceName", handler.activity.getString(R.string.STRING_M3_1_110iPlus)));
	}
}
