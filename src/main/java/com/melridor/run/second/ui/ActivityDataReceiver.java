/*
 * Watches for the watch's reply after a step goal is sent, but only while the activity's
 * unusedFlag is set. A 110i data broadcast whose second raw byte is 18 cancels the pending
 * goalRunnable, clears the flag and closes the adapter's dialog. Any other action does the same
 * and also shows the "steps goal not set" alert. While the flag is clear, every broadcast is
 * ignored.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melridor.run.second.R;

class ActivityDataReceiver extends BroadcastReceiver {
    final Device110iDetailActivity activity;

    ActivityDataReceiver(Device110iDetailActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(this.activity.unusedFlag) {
            if(intent.getAction().equals("ACTION_DATA_AVAILABLE_110i")) {
                // The extra must hold at least two bytes; & 0xFF reads byte 1 as 0 to 255, so a
                // signed byte still compares correctly with 18.
                switch(intent.getByteArrayExtra("RECEIVE_RAWDATA")[1] & 0xFF) {
                    case 18: {
                        this.activity.goalHandler.removeCallbacks(this.activity.goalRunnable);
                        this.activity.unusedFlag = false;
                        this.activity.adapter.dismiss();
                        break;
                    }
                }
            }
            else {
                this.activity.goalHandler.removeCallbacks(this.activity.goalRunnable);
                // Skips the alert on a closing activity so no dialog is attached to a window that
                // is going away.
                if(!this.activity.isFinishing()) {
                    new AlertDialog.Builder(this.activity).setMessage(R.string.STRING_M3_3_STEPS_GOAL_NOT_SET).setCancelable(
                            false).setPositiveButton(R.string.STRING_BUTTON_OK, null).show();
                }

                this.activity.unusedFlag = false;
                this.activity.adapter.dismiss();
            }
        }
    }
}
