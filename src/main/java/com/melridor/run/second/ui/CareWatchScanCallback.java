/*
 * Collects nearby BLE advertisers whose name matches the care-watch name, ignoring case, into the
 * activity's shared device list. It ends the scan early once enough are found and hands off to the
 * stop-scan task.
 */
package com.melridor.run.second.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.HashSet;
import java.util.Set;

import com.melridor.run.second.util.RunUtils.DeviceScanResult;

class CareWatchScanCallback implements BluetoothAdapter.LeScanCallback {
	
	final SearhCareWatchDeviceActivity activity;

	/**
	 * Addresses already added in the current scan. The set is cleared whenever the shared list is
	 * empty, which marks a fresh scan.
	 */
	private final Set<String> seenAddresses = new HashSet<>();

	CareWatchScanCallback(final SearhCareWatchDeviceActivity p1) {
		super();
		activity = p1;
	}

	@Override
	public void onLeScan(BluetoothDevice p1, int p2, byte[] p3) {
		if (p1.getName() != null && p1.getName().equalsIgnoreCase("MelriDor_CARE_WATCH")) {
			// Each device is added once, so only three distinct devices end the scan.
			if (SearhCareWatchDeviceActivity.devices.isEmpty()) {
				seenAddresses.clear();
			}
			if (!seenAddresses.add(p1.getAddress())) {
				return;
			}
			SearhCareWatchDeviceActivity.devices.add(new DeviceScanResult(p1, p1.getAddress(), p2));
			// stop scanning early once three matches are collected
			if (SearhCareWatchDeviceActivity.devices.size() >= 3) {
				// The scheduled timeout run is cancelled and the stop task is posted now, so
				// device selection happens at once instead of at the timeout.
				activity.handler.removeCallbacks(activity.stopScanTask);
				SearhCareWatchDeviceActivity.bluetoothAdapter.stopLeScan(activity.scanCallback);
				activity.handler.post(activity.stopScanTask);
			}
		}
	}
}
