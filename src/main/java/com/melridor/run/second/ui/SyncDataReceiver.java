/*
 * Waits for the watch to answer a step-goal send while unusedFlag is true, and ignores broadcasts
 * otherwise. A data broadcast whose second raw byte is 18 ends the wait quietly, other data bytes
 * keep waiting, and any other action shows the goal-not-set dialog. Both endings cancel
 * goalRunnable, clear the flag and dismiss the progress dialog.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melridor.run.second.R;

class SyncDataReceiver extends BroadcastReceiver {

	final Device110iPlusDetailActivity activity;
	
	SyncDataReceiver(Device110iPlusDetailActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context arg0, Intent intent) {
		if (activity.unusedFlag) {
			if (intent.getAction().equals("ACTION_DATA_AVAILABLE_110i_PLUS")) {
				// Masking with 0xFF reads the byte as a value from 0 to 255; the extra must hold
				// at least two bytes.
				switch (intent.getByteArrayExtra("RECEIVE_RAWDATA")[1] & 0xFF) {
					case 18:
						activity.goalHandler.removeCallbacks(activity.goalRunnable);
						activity.unusedFlag = false;
						activity.adapter.dismiss();
						break;
					default:
						break;
				}
			} else { // any other broadcast means the goal was not set
				activity.goalHandler.removeCallbacks(activity.goalRunnable);
				if (!activity.isFinishing()) {
					new AlertDialog.Builder(activity)
						.setMessage(R.string.STRING_M3_3_STEPS_GOAL_NOT_SET)
						.setCancelable(false)
						.setPositiveButton(R.string.STRING_BUTTON_OK, null)
						.show();
				}
				activity.unusedFlag = false;
				activity.adapter.dismiss();
			}
		}
	}
}
