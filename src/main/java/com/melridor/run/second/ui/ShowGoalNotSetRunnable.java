/*
 * Dismisses the status dialog, then, unless the activity is finishing, shows a non-cancelable
 * goal-not-set alert with one OK button, the same alert the broadcast receiver shows for a
 * non-data action.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;

import com.melridor.run.second.R;

class ShowGoalNotSetRunnable implements Runnable {

	final DeviceXPRODetailActivity activity;

	ShowGoalNotSetRunnable(DeviceXPRODetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		this.activity.statusCallback.dismiss();
		if (!this.activity.isFinishing()) {
			new AlertDialog.Builder(this.activity).setMessage(R.string.STRING_M3_3_STEPS_GOAL_NOT_SET).setCancelable(false).setPositiveButton(R.string.STRING_BUTTON_OK, null).show();
		}
	}
}
