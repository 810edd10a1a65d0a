package com.melridor.run.second.ui;

import com.melridor.run.second.ble.gatt.XProConfig;

/**
 * This runnable polls the connection status of X-PRO every two seconds and
 * updates the activity when it changes.
 */
class XproConnectionPoller implements Runnable {

	final DeviceXPRODetailActivity activity;

	XproConnectionPoller(DeviceXPRODetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Removing pending posts first keeps only one poll scheduled even if run is called from
		// several places.
		activity.pollHandler.removeCallbacks(activity.pollTask);
		// The UI is updated only on a change between connected and disconnected.
		if (activity.connected != XProConfig.profile.isConnected()) {
			activity.connected = XProConfig.profile.isConnected();
			activity.updateConnectState(activity.connected);
		}
		activity.pollHandler.postDelayed(activity.pollTask, 2000L);
	}

}
