/*
 * Save handler for the care-watch step-goal picker. It stores a new uncommitted goal record for
 * the account and shows the goal on screen. If the watch is connected, it raises the busy dialog,
 * sets syncPending and sends the goal; otherwise it only reports that the goal was not set on the
 * watch.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.melridor.run.second.R;
import com.melridor.run.second.ble.gatt.CareWatchConfig;
import com.melridor.run.second.data.StepGoalRecord;
import com.melridor.run.second.util.RunUtils;

import java.util.Date;

class StepGoalSaveListener2 implements DialogInterface.OnClickListener {
    final DeviceCareWatchDetailActivity activity;
    private final LinearLayout layout;

    StepGoalSaveListener2(DeviceCareWatchDetailActivity devicecarewatchdetailactivity, LinearLayout linearlayout) {
        super();
        activity = devicecarewatchdetailactivity;
        layout = linearlayout;
        return;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        StepGoalRecord record = new StepGoalRecord();
        // parseInt throws NumberFormatException if the stored account id is not a decimal integer.
        record.setGroupId(Integer.parseInt(RunUtils.getAccountGid(activity)));
        // The picker counts in thousands; for example, a picker value of 8 saves a goal of 8000
        // steps.
        record.setStepGoal(1000 * ((NumberPicker) this.layout.findViewById(R.id.np_step)).getValue());
        record.setRecordTime(new Date());
        record.setCommit(false);
        RunUtils.deviceManager.saveStepGoal(record);
        // The label shows the saved number followed by the localized steps suffix, for example
        // 8000 and then that text.
        activity.stepGoalText.setText((new StringBuilder(String.valueOf(String.valueOf(record.getStepGoal())))).append(activity.getString(R.string.STRING_M1_10_STEPS)).toString());

        // When the watch is disconnected, the goal is still saved locally above; only the send to
        // the device is skipped.
        if (!CareWatchConfig.profile.isConnected()) {
            if (!activity.isFinishing()) {
                (new AlertDialog.Builder(activity)).setMessage(R.string.STRING_M3_3_STEPS_GOAL_NOT_SET).setCancelable(false).setPositiveButton(R.string.STRING_BUTTON_OK, null).show();
            }
        } else {
            activity.deviceHelper.showDialog(true);
            // syncPending must be set before sendStepGoal so that CareWatchDataReceiver handles
            // the reply. That receiver then clears the flag and dismisses this busy dialog.
            activity.syncPending = true;
            activity.sendStepGoal();
        }
    }
}
