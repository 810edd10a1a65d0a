/*
 * Starts a BLE scan with the activity's own callback, the same object the finish task passes to
 * stopLeScan.
 */
package com.melridor.run.second.ui;

class Searh790StartScanRunnable implements Runnable {

	final Searh790DeviceActivity activity;

	Searh790StartScanRunnable(Searh790DeviceActivity p1) {
		super();
		activity = p1;

	}

	@Override
	public void run() {						
		Searh790DeviceActivity.bluetoothAdapter.startLeScan(activity.leScanCallback);
	}
}
