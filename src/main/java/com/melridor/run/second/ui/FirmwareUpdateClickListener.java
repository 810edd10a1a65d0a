/*
 * Positive button of ResponseHandler's new-firmware alert. It opens RemindFirmwareUpdateActivity
 * from the detail screen and passes the localized 110i name as deviceName. AlertDialog closes
 * itself after a button press, so no dismiss is needed here.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.melridor.run.second.R;

class FirmwareUpdateClickListener implements DialogInterface.OnClickListener {
    final ResponseHandler handler;

    FirmwareUpdateClickListener(ResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.handler.activity.startActivity(new Intent(this.handler.activity,
                RemindFirmwareUpdateActivity.class).putExtra("deviceName", this.handler.activity.getString(
                R.string.STRING_M3_1_110i)));
    }
}
