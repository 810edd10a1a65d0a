/*
 * Closes the activity's progress dialog. Unless the activity is finishing, it then shows a
 * non-cancelable "steps goal not set" alert with a single OK button.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;

import com.melridor.run.second.R;

class SyncTimeoutRunnable implements Runnable {
    final Device110iDetailActivity activity;

    SyncTimeoutRunnable(Device110iDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.adapter.dismiss();
        if(!this.activity.isFinishing()) {
            new AlertDialog.Builder(this.activity).setMessage(R.string.STRING_M3_3_STEPS_GOAL_NOT_SET).setCancelable(
                    false).setPositiveButton(R.string.STRING_BUTTON_OK, null).show();
        }
    }
}
