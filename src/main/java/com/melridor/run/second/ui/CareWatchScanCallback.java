package com.melridor.run.second.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.melridor.run.second.util.RunUtils.DeviceScanResult;

class CareWatchScanCallback implements BluetoothAdapter.LeScanCallback {
	
	final SearhCareWatchDeviceActivity activity;

	CareWatchScanCallback(final SearhCareWatchDeviceActivity p1) {
		super();
		activity = p1;
	}

	@Override
	public void onLeScan(BluetoothDevice p1, int p2, byte[] p3) {
		// Names are matched case-insensitively, and devices with no name are skipped.
		if (p1.getName() != null && p1.getName().equalsIgnoreCase("MelriDor_CARE_WATCH")) {
			// Every advertisement is added, so a single device seen three times also ends the
			// scan.
			SearhCareWatchDeviceActivity.devices.add(new DeviceScanResult(p1, p1.getAddress(), p2));
			// stop scanning early once three matches are collected
			if (SearhCareWatchDeviceActivity.devices.size() >= 3) {
				// The delayed stop task is removed before being posted at once, so it runs now and
				// not again later.
				activity.handler.removeCallbacks(activity.stopScanTask);
				SearhCareWatchDeviceActivity.bluetoothAdapter.stopLeScan(activity.scanCallback);
				activity.handler.post(activity.stopScanTask);
			}
		}
	}
}
