/*
 * Dialog button handler for the 110i search that calls the activity's finishActivity, whichever
 * button was pressed.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;

class ScanRetryClickListener implements DialogInterface.OnClickListener {
    final Searh110iDeviceActivity activity;

    ScanRetryClickListener(Searh110iDeviceActivity sda) {
        this.activity = sda;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.finishActivity();
    }
}
