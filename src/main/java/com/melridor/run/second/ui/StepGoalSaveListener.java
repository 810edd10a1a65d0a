/*
 * Saves the step goal picked in the dialog and pushes it to the watch. It stores a new uncommitted
 * StepGoalRecord for the account's group and shows the goal on the detail screen. On the first
 * branch it shows the progress dialog, sets unusedFlag so ActivityDataReceiver waits for the
 * watch's reply, and calls sendStepGoal; otherwise it shows the "steps goal not set" alert.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.melridor.run.second.R;
import com.melridor.run.second.ble.gatt.Watch110iConfig;
import com.melridor.run.second.data.StepGoalRecord;
import com.melridor.run.second.util.RunUtils;

import java.util.Date;

class StepGoalSaveListener implements DialogInterface.OnClickListener {
    private final LinearLayout pickerLayout;
    final Device110iDetailActivity activity;

    StepGoalSaveListener(Device110iDetailActivity activity, LinearLayout layout) {
        this.activity = activity;
        this.pickerLayout = layout;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        StepGoalRecord record = new StepGoalRecord();
        // The stored gid must parse as an int, or parseInt throws before anything is saved.
        record.setGroupId(Integer.parseInt(RunUtils.getAccountGid(this.activity)));
        // The picker counts thousands, so a picked value of 8 saves a goal of 8000 steps.
        record.setStepGoal(((NumberPicker) this.pickerLayout.findViewById(R.id.np_step)).getValue() * 1000);
        record.setRecordTime(new Date());
        record.setCommit(false);
        RunUtils.deviceManager.saveStepGoal(record);
        // The view shows the saved value followed by the localized steps label, for example 8000
        // then the label.
        this.activity.stepGoalView.setText(new StringBuilder(String.valueOf(String.valueOf(record.getStepGoal()))).append(
                this.activity.getString(R.string.STRING_M1_10_STEPS)).toString());
        if(Watch110iConfig.DEVICE_CONFIG.isConnected() || this.activity.isFinishing()) {
            this.activity.adapter.showDialog(true);
            // Set before sendStepGoal so that a reply arriving at once is still matched by the
            // receiver.
            this.activity.unusedFlag = true;
            this.activity.sendStepGoal();
        }
        else {
            new AlertDialog.Builder(this.activity).setMessage(R.string.STRING_M3_3_STEPS_GOAL_NOT_SET).setCancelable(
                    false).setPositiveButton(R.string.STRING_BUTTON_OK, null).show();
        }
    }
}
