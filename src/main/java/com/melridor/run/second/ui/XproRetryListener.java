/*
 * Dialog button handler that leaves the X-PRO search screen through exitScreen, whichever dialog
 * or button sent the click.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;

class XproRetryListener implements DialogInterface.OnClickListener {

    final SearhXPRODeviceActivity activity;

    XproRetryListener(SearhXPRODeviceActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.exitScreen();
    }
}
