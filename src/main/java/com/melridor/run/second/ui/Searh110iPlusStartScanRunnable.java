/*
 * Starts a BLE scan with the activity's own callback, which must be the same object later passed
 * to stopLeScan.
 */
package com.melridor.run.second.ui;

class Searh110iPlusStartScanRunnable implements Runnable {

	final Searh110iPlusDeviceActivity activity;

	Searh110iPlusStartScanRunnable(Searh110iPlusDeviceActivity p1) {
		super();
		activity = p1;

	}

	@Override
	public void run() {						
		Searh110iPlusDeviceActivity.bluetoothAdapter.startLeScan(activity.leScanCallback);
	}
}
