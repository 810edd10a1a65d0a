/*
 * Saves the step goal chosen in the dialog's number picker and tries to push it to the watch. The
 * goal is stored locally and shown in every case. When the watch is connected, a progress dialog
 * opens, unusedFlag tells SyncDataReceiver to wait for the watch's reply, and sendStepGoal sends
 * the goal.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.melridor.run.second.R;
import com.melridor.run.second.ble.gatt.Watch110iPlusConfig;
import com.melridor.run.second.data.StepGoalRecord;
import com.melridor.run.second.util.RunUtils;

import java.util.Date;

class StepGoalDialogListener implements DialogInterface.OnClickListener {
	private final LinearLayout layout;
	final Device110iPlusDetailActivity activity;

	StepGoalDialogListener(Device110iPlusDetailActivity activity, LinearLayout layout) {
		this.activity = activity;
		this.layout = layout;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		StepGoalRecord newStepGoal = new StepGoalRecord();
		// The account gid must be numeric, or Integer.parseInt throws before anything is saved.
		newStepGoal.setGroupId(Integer.parseInt(RunUtils.getAccountGid(activity)));
		// The picker counts thousands, so a value of 8 stores 8000 steps.
		newStepGoal.setStepGoal(((NumberPicker) layout.findViewById(R.id.np_step)).getValue() * 1000);
		newStepGoal.setRecordTime(new Date());
		newStepGoal.setCommit(false);
		RunUtils.deviceManager.saveStepGoal(newStepGoal);
		activity.stepGoalView.setText(String.valueOf(newStepGoal.getStepGoal()) + activity.getString(R.string.STRING_M1_10_STEPS));

		// When the watch is disconnected the local save still stands; the dialog only says that
		// the goal was not set on the watch.
		if (!Watch110iPlusConfig.DEVICE_CONFIG.isConnected() && !activity.isFinishing()) {
			new AlertDialog.Builder(activity)
				.setMessage(R.string.STRING_M3_3_STEPS_GOAL_NOT_SET)
				.setCancelable(false)
				.setPositiveButton(R.string.STRING_BUTTON_OK, null)
				.show();
		} else {
			activity.adapter.showDialog(true);
			activity.unusedFlag = true;
			activity.sendStepGoal();
		}
	}
}
