/*
 * Ends the scan and picks the found device with the highest signal. If its address is valid, it
 * connects through the shared watch configuration; otherwise it shows the error phase. It runs on
 * the scan timeout or after the scan callback's early stop.
 */
package com.melridor.run.second.ui;

import android.bluetooth.BluetoothAdapter;

import com.melridor.run.second.ble.gatt.Watch790Config;
import com.melridor.run.second.util.RunUtils.DeviceScanResult;

class Searh790ScanFinishRunnable implements Runnable {

	final Searh790DeviceActivity activity;

	Searh790ScanFinishRunnable(Searh790DeviceActivity p1) {
		super();
		activity = p1;
	}

	@Override
	public void run() {
		activity.uiHandler.removeCallbacks(activity.scanTimeoutTask);
		Searh790DeviceActivity.bluetoothAdapter.stopLeScan(activity.leScanCallback);

		DeviceScanResult device = new DeviceScanResult();
		boolean canConnect = false;

		if (Searh790DeviceActivity.foundDevices.size() != 0) {

			// pick the device with the strongest signal
			for (DeviceScanResult d : Searh790DeviceActivity.foundDevices)
				if (d.rssi > device.rssi) device = d;

			if (BluetoothAdapter.checkBluetoothAddress(device.name))
				canConnect = true;
		}

		if (canConnect) {
			Searh790DeviceActivity.deviceAddress = device.name;
			// The shared configuration gets the context and is torn down from any earlier link,
			// and only then is it pointed at the new address and connected.
			Watch790Config.DEVICE_CONFIG.setAppContext(activity);
			Watch790Config.DEVICE_CONFIG.disconnect2();
			Watch790Config.DEVICE_CONFIG.uninit();

			Watch790Config.DEVICE_CONFIG.setDeviceAddress(Searh790DeviceActivity.deviceAddress);
			Watch790Config.DEVICE_CONFIG.connect(true, true);
		} else {
			activity.runOnUiThread(new Searh790ScanErrorRunnable(this));
		}
	}
}
