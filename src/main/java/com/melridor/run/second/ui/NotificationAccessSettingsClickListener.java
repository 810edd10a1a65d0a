/*
 * Dialog button handler that opens the system notification listener settings screen from
 * NotificationSetting, where the user can grant notification access.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class NotificationAccessSettingsClickListener implements DialogInterface.OnClickListener {

	final NotificationSetting parent;

	NotificationAccessSettingsClickListener(NotificationSetting notificationSetting) {
		parent = notificationSetting;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent myIntent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
		parent.startActivity(myIntent);
	}
}
