/*
 * Dialog button handler that passes the CareWatch title string and the label given at construction
 * to showDeviceDialog.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;

import com.melridor.run.second.R;

class SelectCareWatchDialogListener implements DialogInterface.OnClickListener {

    final SelectNewDeviceActivity activity;
    private final String label;

    SelectCareWatchDialogListener(SelectNewDeviceActivity activity, String label) {
        this.activity = activity;
        this.label = label;
    }

    public void onClick(DialogInterface arg0, int arg1) {
        activity.showDeviceDialog(activity.getString(R.string.STRING_M3_1_CareWatch), label);
    }
}
