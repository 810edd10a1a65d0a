/*
 * Dialog button handler for the 110i search that opens the system notification-listener settings
 * screen with startActivityForResult, so the activity receives a result for that request code.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class NotificationSettingsClickListener implements DialogInterface.OnClickListener {
    final Searh110iDeviceActivity activity;

    NotificationSettingsClickListener(Searh110iDeviceActivity sda) {
        this.activity = sda;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 87921567);
    }
}
