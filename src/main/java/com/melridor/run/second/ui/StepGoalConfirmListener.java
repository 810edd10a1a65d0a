/*
 * Saves the step goal picked in the dialog and, when the watch is connected, starts sending it.
 * The goal is stored locally as uncommitted, together with the account group and the current time,
 * and shown in the title. Without a connection the user is told the goal was not set. Otherwise
 * the progress dialog opens and syncPending is raised, so DataReceiver accepts the watch's reply.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.melridor.run.second.R;
import com.melridor.run.second.ble.gatt.Watch790Config;
import com.melridor.run.second.data.StepGoalRecord;
import com.melridor.run.second.util.RunUtils;

import java.util.Date;

class StepGoalConfirmListener implements DialogInterface.OnClickListener {

  private final LinearLayout layout;
  final com.melridor.run.second.ui.Device790DetailActivity activity;

  StepGoalConfirmListener(Device790DetailActivity activity, LinearLayout layout) {
    this.activity = activity;
    this.layout = layout;
  }

  @Override
  public void onClick(DialogInterface arg0, int arg1) {
    StepGoalRecord stepGoal = new StepGoalRecord();
    // The account gid must be numeric text, because parseInt throws NumberFormatException
    // otherwise.
    stepGoal.setGroupId(Integer.parseInt(RunUtils.getAccountGid(activity)));
    NumberPicker numberPicker =
        (NumberPicker) layout.findViewById(R.id.np_step);
    // The picker counts thousands: a value of 8 saves a goal of 8000 steps.
    stepGoal.setStepGoal(numberPicker.getValue() * 1000);
    stepGoal.setRecordTime(new Date());
    stepGoal.setCommit(false);
    RunUtils.deviceManager.saveStepGoal(stepGoal);
    activity.titleView.setText(
        String.valueOf(String.valueOf(stepGoal.getStepGoal()))
            + activity.getString(R.string.STRING_M1_10_STEPS));

    if (!Watch790Config.DEVICE_CONFIG.isConnected()) {
      if (!activity.isFinishing()) {
        new AlertDialog.Builder(activity).setMessage(R.string.STRING_M3_3_STEPS_GOAL_NOT_SET)
            .setCancelable(false).setPositiveButton(R.string.STRING_BUTTON_OK, null).show();
      }
    } else {
      activity.listAdapter.showDialog(true);
      activity.syncPending = true;
      activity.sendStepGoal();
    }
  }
}
