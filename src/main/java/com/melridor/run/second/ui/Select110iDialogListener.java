/*
 * Dialog button handler that passes the 110i title string and the label given at construction to
 * showDeviceDialog.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;

import com.melridor.run.second.R;

class Select110iDialogListener implements DialogInterface.OnClickListener {

    final SelectNewDeviceActivity activity;
    private final String label;

    Select110iDialogListener(SelectNewDeviceActivity activity, String label) {
        this.activity = activity;
        this.label = label;
    }

    public void onClick(DialogInterface arg0, int arg1) {
        activity.showDeviceDialog(activity.getString(R.string.STRING_M3_1_110i), label);
    }
}
