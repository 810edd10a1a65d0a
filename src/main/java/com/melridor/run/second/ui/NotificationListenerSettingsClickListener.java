/*
 * Dialog button handler that opens the system notification listener settings from
 * MyActivitiesActivity. It starts the screen for a result under request code 87921567, which that
 * activity can match in onActivityResult.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class NotificationListenerSettingsClickListener implements DialogInterface.OnClickListener {

	final MyActivitiesActivity parent;

	NotificationListenerSettingsClickListener(MyActivitiesActivity activitiesActivity) {
		parent = activitiesActivity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
		parent.startActivityForResult(intent, 87921567);
	}
}
