/*
 * Shows NewDeviceRecommendActivity's error. RecommendDeviceSyncCallback posts it to the UI thread
 * when login fails.
 */
package com.melridor.run.second.ui;

class RecommendDeviceFailRunnable implements Runnable {

	final RecommendDeviceSyncCallback parent;

	RecommendDeviceFailRunnable(RecommendDeviceSyncCallback recommendDeviceSyncCallback) {
		parent = recommendDeviceSyncCallback;
	}
	
	@Override
	public void run() {
		parent.activity.showError();
	}
}
