package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.melridor.run.second.R;

/** Dialog listener that opens the firmware update page when the user chooses to update now. */
class FirmwareUpdateClickListener3 implements DialogInterface.OnClickListener {

	final CareWatchMessageHandler handler;

	FirmwareUpdateClickListener3(CareWatchMessageHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Opens the firmware reminder page with the CareWatch display name as the device name.
		handler.activity.startActivity(new Intent(
				handler.activity, RemindFirmwareUpdateActivity.class)
				.putExtra(
						"deviceName",
						handler.activity
								.getString(R.string.STRING_M3_1_CareWatch)));
	}

}
