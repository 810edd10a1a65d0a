/*
 * Dialog button handler that passes the X-PRO title string and the label given at construction to
 * showDeviceDialog.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;

import com.melridor.run.second.R;

class SelectXproDialogListener implements DialogInterface.OnClickListener {

    final SelectNewDeviceActivity activity;
    private final String label;

    SelectXproDialogListener(SelectNewDeviceActivity activity, String label) {
        this.activity = activity;
        this.label = label;
    }

    public void onClick(DialogInterface arg0, int arg1) {
        activity.showDeviceDialog(activity.getString(R.string.STRING_M3_1_XPRO), label);
    }
}
