/*
 * Dialog button handler that starts RemindFirmwareUpdateActivity, passing CloudMessageHandler2's
 * firmwareDevice as the "deviceName" extra. The value is read when the button is clicked, not when
 * the listener is built.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.melridor.run.second.R;

class RemindFirmwareUpdateClickListener implements DialogInterface.OnClickListener {

	final CloudMessageHandler2 parent;

	RemindFirmwareUpdateClickListener(CloudMessageHandler2 handler) {
		parent = handler;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int id) {
		parent.activity.startActivity(new Intent(parent.activity, RemindFirmwareUpdateActivity.class)
			.putExtra("deviceName", parent.firmwareDevice)
		);
    }
}
