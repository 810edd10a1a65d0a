package com.melridor.run.second.ui;

import android.app.AlertDialog;

import com.melridor.run.second.R;

/**
 * The {@code StepsGoalNotSetRunnable} shows the goal not set warning to notify end user.
 */
class StepsGoalNotSetRunnable implements Runnable {

	final DeviceCareWatchDetailActivity activity;

	StepsGoalNotSetRunnable(DeviceCareWatchDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// The helper is dismissed before the check, so it closes even when the activity is
		// finishing.
		activity.deviceHelper.dismiss();
		if (!activity.isFinishing()) {
			// This dialog is not cancelable, so the user must press OK to close it.
			new AlertDialog.Builder(activity)
					.setMessage(R.string.STRING_M3_3_STEPS_GOAL_NOT_SET)
					.setCancelable(false)
					.setPositiveButton(R.string.STRING_BUTTON_OK, null).show();
		}
	}

}
