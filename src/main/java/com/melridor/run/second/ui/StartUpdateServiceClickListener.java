/*
 * Dialog button handler that starts Check_Update_Service from NotificationSetting, whichever
 * button was pressed. The intent carries no extras, so the service receives only its class.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.melridor.run.second.cloud.Check_Update_Service;

class StartUpdateServiceClickListener implements DialogInterface.OnClickListener {

	final NotificationSetting parent;

	StartUpdateServiceClickListener(NotificationSetting notificationSetting) {
		parent = notificationSetting;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent myIntent = new Intent(parent, Check_Update_Service.class);
		parent.startService(myIntent);
	}
}
