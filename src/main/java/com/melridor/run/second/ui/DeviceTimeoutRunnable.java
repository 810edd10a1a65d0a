/*
 * Runs when the step-goal send times out: it closes the progress dialog and, unless the activity
 * is finishing, shows a non-cancelable alert that the goal was not set.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;

import com.melridor.run.second.R;

class DeviceTimeoutRunnable implements Runnable {

  final Device790DetailActivity activity;

  DeviceTimeoutRunnable(Device790DetailActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.listAdapter.dismiss();

    if (!activity.isFinishing()) {
      new AlertDialog.Builder(activity)
          .setMessage(R.string.STRING_M3_3_STEPS_GOAL_NOT_SET)
          .setCancelable(false).setPositiveButton(R.string.STRING_BUTTON_OK, null).show();
    }
  }

}
