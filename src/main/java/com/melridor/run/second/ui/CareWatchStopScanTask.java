/*
 * Ends the care-watch scan, picks the collected device with the highest signal and starts bonding
 * with it. An empty list or an invalid address puts the screen into its error state. It runs from
 * the scan timeout or from the scan callback's early stop.
 */
package com.melridor.run.second.ui;

import android.bluetooth.BluetoothAdapter;

import com.melridor.run.second.util.RunUtils.DeviceScanResult;

import java.lang.reflect.Method;

class CareWatchStopScanTask implements Runnable {

	final SearhCareWatchDeviceActivity activity;

	CareWatchStopScanTask(final SearhCareWatchDeviceActivity p1) {
		super();
		activity = p1;
	}

	@Override
	public void run() {
		activity.handler.removeCallbacks(activity.stopScanTask);
		SearhCareWatchDeviceActivity.bluetoothAdapter.stopLeScan(activity.scanCallback);

		DeviceScanResult tmpDevice = new DeviceScanResult();

		if (SearhCareWatchDeviceActivity.devices.size() != 0) {

			// pick the device with the strongest signal
			for (DeviceScanResult d : SearhCareWatchDeviceActivity.devices) {
				// Because the comparison is strict, ties keep the first device, and a device
				// replaces the placeholder only by beating its initial rssi.
				if (d.rssi > tmpDevice.rssi)
					tmpDevice = d;
			}
			if (BluetoothAdapter.checkBluetoothAddress(tmpDevice.name)) {
				SearhCareWatchDeviceActivity.deviceAddress = tmpDevice.name;
				try {
					// Bonding starts through reflection. Its outcome arrives later through the
					// bond-state receiver, while a reflection failure clears the address and fails
					// at once.
					Method m = tmpDevice.device.getClass().getMethod("createBond", (Class[]) null);
					m.invoke(tmpDevice.device, (Object[]) null);	
				} catch (Exception e) {
					SearhCareWatchDeviceActivity.deviceAddress = "";
					activity.completeScan(false);
				}
			}
			else {
				activity.runOnUiThread(new CareWatchScanErrorRunnable(this));
			}
		}
		else {
			activity.runOnUiThread(new CareWatchScanErrorRunnable(this));
		}

	}
}
