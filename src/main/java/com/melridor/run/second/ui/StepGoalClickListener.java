/*
 * The step goal is built from the number picker in the dialog layout and stored through
 * deviceManager as uncommitted. The view shows the new goal, and a sync starts by calling the
 * activity's sendStepGoal.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.melridor.run.second.R;
import com.melridor.run.second.ble.gatt.XProConfig;
import com.melridor.run.second.data.StepGoalRecord;
import com.melridor.run.second.util.RunUtils;

import java.util.Date;

/**
 * The step goal confirmation listener saves the requested step goal and sends
 * it to the watch, or warns if the watch is not connected.
 */
class StepGoalClickListener implements DialogInterface.OnClickListener {

	final DeviceXPRODetailActivity activity;

	private final LinearLayout layout;

	StepGoalClickListener(DeviceXPRODetailActivity activity,
			LinearLayout layout) {
		this.activity = activity;
		this.layout = layout;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		StepGoalRecord record = new StepGoalRecord();
		// The account gid must be numeric, or parseInt throws.
		record.setGroupId(Integer.parseInt(RunUtils.getAccountGid(activity)));
		// The picker counts thousands, so a value of 8 stores a goal of 8000 steps.
		record.setStepGoal(((NumberPicker) layout
				.findViewById(R.id.np_step)).getValue() * 1000);
		record.setRecordTime(new Date());
		record.setCommit(false);
		RunUtils.deviceManager.saveStepGoal(record);
		// The label shows the stored value, for example "8000" followed by the steps string.
		activity.stepGoalView.setText(new StringBuilder(
				String.valueOf(record.getStepGoal())).append(
				activity.getString(R.string.STRING_M1_10_STEPS))
				.toString());
		if (XProConfig.profile.isConnected() || activity.isFinishing()) {
			activity.statusCallback.showDialog(true);
			// syncRequested is set before sendStepGoal runs.
			activity.syncRequested = true;
			activity.sendStepGoal();
		} else {
			new AlertDialog.Builder(activity)
					.setMessage(R.string.STRING_M3_3_STEPS_GOAL_NOT_SET)
					.setCancelable(false)
					.setPositiveButton(R.string.STRING_BUTTON_OK, null)
					.show();
		}
	}

}
