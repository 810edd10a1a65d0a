/*
 * Positive button of the new-firmware dialog: opens RemindFirmwareUpdateActivity with deviceName
 * set to the localized device name string, reaching the activity through the handler that built
 * the dialog.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.melridor.run.second.R;

class FirmwareUpdateClickListener4 implements android.content.DialogInterface.OnClickListener {

	final FirmwareMessageHandler handler;

	FirmwareUpdateClickListener4(FirmwareMessageHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.handler.activity.startActivity(new Intent(this.handler.activity, RemindFirmwareUpdateActivity.class).putExtra("deviceName", this.handler.activity.getString(R.string.STRING_M3_1_XPRO)));
	}
}
