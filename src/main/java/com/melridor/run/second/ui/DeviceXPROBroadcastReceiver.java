/*
 * Ends a pending watch command when its broadcast reply arrives, and acts only while
 * activity.syncRequested is set. A data broadcast whose second byte reads 18 cancels the queued
 * commandTask, clears the flag and dismisses the status dialog. Any other byte value leaves the
 * request waiting.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melridor.run.second.R;

class DeviceXPROBroadcastReceiver extends BroadcastReceiver {

	final DeviceXPRODetailActivity activity;

	DeviceXPROBroadcastReceiver(DeviceXPRODetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (this.activity.syncRequested) {
			int commandResult;
            if (intent.getAction().equals("ACTION_DATA_AVAILABLE_X_PRO")) {
                // Masking with 0xff reads the byte as unsigned, so a byte of -1 becomes 255
                // instead of a negative value.
                commandResult = intent.getByteArrayExtra("RECEIVE_RAWDATA")[1] & 0xff;
                switch (commandResult) {
                    case 18:
                        activity.delayHandler.removeCallbacks(activity.commandTask);
                        activity.syncRequested = false;
                        this.activity.statusCallback.dismiss();
                        break;
                    default:
                        break;
                }
            } else {
                // any other action ends the pending request with the "goal not set" message
                activity.delayHandler.removeCallbacks(activity.commandTask);
                // On a finishing activity the dialog is skipped, but the flag is still cleared and
                // the status dialog dismissed.
                if (!activity.isFinishing())
                    new AlertDialog.Builder(activity).setMessage(R.string.STRING_M3_3_STEPS_GOAL_NOT_SET).setCancelable(false).setPositiveButton(R.string.STRING_BUTTON_OK, null).show();
                activity.syncRequested = false;
                this.activity.statusCallback.dismiss();
            }
		}
	}
}
