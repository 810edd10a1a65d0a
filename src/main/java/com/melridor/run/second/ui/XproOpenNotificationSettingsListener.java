/*
 * Dialog button handler that opens the system notification-listener access settings with request
 * code 87921567, so the activity's result handling can recognise the return.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class XproOpenNotificationSettingsListener implements DialogInterface.OnClickListener {

    final SearhXPRODeviceActivity activity;

    XproOpenNotificationSettingsListener(SearhXPRODeviceActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        Intent mIntent = new Intent(
                "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        activity.startActivityForResult(mIntent, 87921567);
    }
}
