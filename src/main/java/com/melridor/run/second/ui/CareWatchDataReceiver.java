/*
 * Broadcast receiver that ends a pending send on the care-watch detail screen; the step-goal save
 * handler sets syncPending before it calls sendStepGoal. While syncPending is set, a data
 * broadcast with 0x12 in byte 1 of its raw payload cancels the pending poll, clears the flag and
 * closes the busy dialog. A broadcast with any other action is treated as a failure, and the
 * screen reports that the goal was not set.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melridor.run.second.R;

class CareWatchDataReceiver extends BroadcastReceiver {
    final DeviceCareWatchDetailActivity activity;

    CareWatchDataReceiver(DeviceCareWatchDetailActivity devicecarewatchdetailactivity) {
        super();
        this.activity = devicecarewatchdetailactivity;
        return;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        dataEvent:
        {
            // With no send pending, every broadcast is ignored and the method returns below.
            if (activity.syncPending) {
                if (!intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE_WATCH")) {
                    break dataEvent;
                }
                // Masking with 0xff reads byte 1 as 0-255. Any other value leaves the send
                // pending, so a later broadcast can still finish it. A missing extra or a payload
                // shorter than two bytes throws here.
                switch (intent.getByteArrayExtra("RECEIVE_RAWDATA")[1] & 0xff) {
                    case 0x12:
                        activity.delayHandler.removeCallbacks(activity.pollRunnable);
                        activity.syncPending = false;
                        activity.deviceHelper.dismiss();
                        break;

                    default:
                        break;
                }
            }
            return;
        }
        // Reached only through the labeled break, that is, a broadcast with another action while a
        // send is pending.
        activity.delayHandler.removeCallbacks(activity.pollRunnable);
        AlertDialog.Builder builder;
        // The alert is skipped while the screen is finishing, but the flag and the busy dialog are
        // still cleared below.
        if (!activity.isFinishing()) {
            builder = (new AlertDialog.Builder(activity)).setMessage(R.string.STRING_M3_3_STEPS_GOAL_NOT_SET).setCancelable(false).setPositiveButton(R.string.STRING_BUTTON_OK, null);
            builder.show();
        }
        activity.syncPending = false;
        activity.deviceHelper.dismiss();
    }
}
