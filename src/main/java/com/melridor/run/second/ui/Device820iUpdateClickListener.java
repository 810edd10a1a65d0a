/*
 * Positive-button action of the firmware update dialog. It opens RemindFirmwareUpdateActivity and
 * passes the localized 820i name as the deviceName extra.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.melridor.run.second.R;

class Device820iUpdateClickListener implements DialogInterface.OnClickListener {
    final Device820iMessageHandler messageHandler;

    Device820iUpdateClickListener(Device820iMessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The activity is reached through the handler's field, and the dialog and which arguments
        // are not used.
        messageHandler.activity.startActivity(new Intent(messageHandler.activity,
                RemindFirmwareUpdateActivity.class)
                .putExtra("deviceName",
                        messageHandler.activity.getString(R.string.STRING_M3_1_820i)));
    }
}
