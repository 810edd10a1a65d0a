/*
 * Ends the scan, picks the collected device with the highest signal and hands a valid address to
 * BleManager to pair and connect. An empty list or an invalid address shows the error state on the
 * UI thread.
 */
package com.melridor.run.second.ui;

import android.bluetooth.BluetoothAdapter;

import com.melridor.run.second.ble.gatt.BleManager;
import com.melridor.run.second.util.RunUtils.DeviceScanResult;

class Searh820iStopScanTask implements Runnable {
	
	final Searh820iDeviceActivity activity;

	Searh820iStopScanTask(final Searh820iDeviceActivity p1) {
		super();
		activity = p1;
	}

	@Override
	public void run() {
		activity.handler.removeCallbacks(activity.stopScanTask);
		Searh820iDeviceActivity.bluetoothAdapter.stopLeScan(activity.scanCallback);

		DeviceScanResult tmpDevice = new DeviceScanResult();

		if (Searh820iDeviceActivity.devices.size() != 0) {

			// pick the device with the strongest signal
			for (DeviceScanResult d : Searh820iDeviceActivity.devices) {
				// Ties keep the earlier device, and a device must beat the placeholder's initial
				// rssi to be chosen.
				if (d.rssi > tmpDevice.rssi)
					tmpDevice = d;
			}
			if (BluetoothAdapter.checkBluetoothAddress(tmpDevice.name)) {
				Searh820iDeviceActivity.deviceAddress = tmpDevice.name;
				BleManager.setAddressAndPairing(tmpDevice.name, null);
				BleManager.connectDevice();
			}
			else {
				activity.runOnUiThread(new Searh820iScanErrorRunnable(this));
			}
		}
		else {
			activity.runOnUiThread(new Searh820iScanErrorRunnable(this));
		}

	}
}
