/*
 * Handles a dialog button: opens MyActivitiesActivity and finishes the device detail activity, so
 * going back does not return to it.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class FinishToMyActivitiesClickListener implements android.content.DialogInterface.OnClickListener {

	final DeviceXPRODetailActivity activity;

	FinishToMyActivitiesClickListener(DeviceXPRODetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.startActivity(new Intent(this.activity, MyActivitiesActivity.class));
		this.activity.finish();
	}
}
