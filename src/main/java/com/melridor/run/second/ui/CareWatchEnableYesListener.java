/*
 * Dialog click handler that opens the system notification-listener settings screen for a result.
 * The search activity's result handling must check the same request code to notice the return.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class CareWatchEnableYesListener implements DialogInterface.OnClickListener {
	
	
	final SearhCareWatchDeviceActivity activity;
	
	CareWatchEnableYesListener(final SearhCareWatchDeviceActivity p1) {
		super();
		activity = p1;
	}

	@Override
	public void onClick(DialogInterface p1, int p2) {
				activity.startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 87921567);
			}
}
