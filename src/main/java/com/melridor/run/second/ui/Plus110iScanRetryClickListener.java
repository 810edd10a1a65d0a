/*
 * Dialog button handler for the 110i Plus search that closes the search screen through the
 * activity, whichever button was pressed.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;

class Plus110iScanRetryClickListener implements DialogInterface.OnClickListener {
    final Searh110iPlusDeviceActivity activity;

    Plus110iScanRetryClickListener(Searh110iPlusDeviceActivity sa) {
        this.activity = sa;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.closeScreen();
    }
}
