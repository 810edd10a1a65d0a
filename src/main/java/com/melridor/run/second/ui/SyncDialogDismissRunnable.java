/*
 * Closes the progress dialog and, unless the activity is finishing, shows a non-cancelable notice
 * that the step goal was not set, which only OK dismisses.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;

import com.melridor.run.second.R;

class SyncDialogDismissRunnable implements Runnable {
	final Device110iPlusDetailActivity activity;

	SyncDialogDismissRunnable(Device110iPlusDetailActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.adapter.dismiss();
		if (!activity.isFinishing()) {
			new AlertDialog.Builder(activity)
				.setMessage(R.string.STRING_M3_3_STEPS_GOAL_NOT_SET)
				.setCancelable(false)
				.setPositiveButton(R.string.STRING_BUTTON_OK, null)
				.show();
		}
	}
}
