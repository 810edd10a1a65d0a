/*
 * Runs when a bonding step has gone quiet. If no bond event came within the last timeout minus 500
 * ms, it shows the activity's dialog for the pending device. When the device or dialog is missing
 * or the activity is finishing, it abandons pairing instead.
 */
package com.melridor.run.second.ui;

class CareWatchTimeoutTask implements Runnable {
	
	final SearhCareWatchDeviceActivity activity;
	
	CareWatchTimeoutTask(SearhCareWatchDeviceActivity p1) {
		super();
		activity = p1;
	}

	@Override
	public void run() {
		activity.timeoutHandler.removeCallbacks(activity.timeoutTask);
		if (System.currentTimeMillis() - activity.lastTime > activity.timeout - 500) {
			if ((activity.pendingDevice != null)&&(activity.dialog != null)&&(!activity.isFinishing()))
				activity.dialog.show();
			else {
				SearhCareWatchDeviceActivity.deviceAddress = "";
				activity.completeScan(false);
			}
		}
	}
}
