/*
 * Dialog button handler for the 110i Plus search that opens the system notification-listener
 * settings with startActivityForResult, so the activity later gets a result for that request code.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class Plus110iNotificationSettingsClickListener implements DialogInterface.OnClickListener {
    final Searh110iPlusDeviceActivity activity;

    Plus110iNotificationSettingsClickListener(Searh110iPlusDeviceActivity sa) {
        this.activity = sa;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 87921567);
    }
}
