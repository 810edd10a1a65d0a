/*
 * Dialog click handler that closes the watch search screen; it ignores the dialog and the button
 * index it is given.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;

class CareWatchEnableNoListener implements DialogInterface.OnClickListener {
	
	
	final SearhCareWatchDeviceActivity activity;
	
	CareWatchEnableNoListener(final SearhCareWatchDeviceActivity p1) {
		super();
		activity = p1;
	}

	@Override
	public void onClick(DialogInterface p1, int p2) {
				activity.closeScreen();
			}
}
