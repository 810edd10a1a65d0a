/*
 * Reports changes in the 110iPlus Bluetooth connection to the activity and reschedules itself
 * through refreshHandler.
 */
package com.melridor.run.second.ui;

import com.melridor.run.second.ble.gatt.Watch110iPlusConfig;

class StatusPollRunnable implements Runnable {
	final Device110iPlusDetailActivity activity;
	
	StatusPollRunnable(Device110iPlusDetailActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() { // poll the connection status every two seconds
		// Removing the queued refreshRunnable before posting it again keeps at most one copy
		// pending, and updateConnectionStatus is called only when the flag changes.
		activity.refreshHandler.removeCallbacks(activity.refreshRunnable);
		if (activity.connected != Watch110iPlusConfig.DEVICE_CONFIG.isConnected()) {
			activity.connected = Watch110iPlusConfig.DEVICE_CONFIG.isConnected();
			activity.updateConnectionStatus(activity.connected);
		} // if
		activity.refreshHandler.postDelayed(activity.refreshRunnable, 2000);
	}
}
