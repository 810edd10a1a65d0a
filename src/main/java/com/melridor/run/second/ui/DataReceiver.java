/*
 * Ends a pending step-goal sync in response to broadcasts. A data packet whose second byte is 18
 * cancels the goal timeout and closes the progress dialog. Any other action cancels the timeout,
 * shows the not-set alert and clears the pending flag. Broadcasts that arrive while no sync is
 * pending are ignored.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melridor.run.second.R;

class DataReceiver extends BroadcastReceiver {
  final Device790DetailActivity activity;

  DataReceiver(Device790DetailActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (!activity.syncPending) {
      return;
    }
    if (intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE_WATCH")) {
      byte[] bytes = intent.getByteArrayExtra("RECEIVE_RAWDATA");
      // Masking reads the byte as 0 to 255; any other code leaves the sync pending, so the timeout
      // can still fire.
      switch ((int) (bytes[1] & 0xFF)) {
        case 18:
          activity.delayHandler.removeCallbacks(activity.goalRunnable);
          activity.syncPending = false;
          activity.listAdapter.dismiss();
          break;
        default:
          break;
      }
      return;
    } else {
      activity.delayHandler.removeCallbacks(activity.goalRunnable);
      if (!activity.isFinishing()) {
        new AlertDialog.Builder(activity)
            .setMessage(
                R.string.STRING_M3_3_STEPS_GOAL_NOT_SET)
            .setCancelable(false).setPositiveButton(R.string.STRING_BUTTON_OK, null).show();
      }
      activity.syncPending = false;
      activity.listAdapter.dismiss();
      return;
    }
  }
}
