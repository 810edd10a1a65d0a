/*
 * Adds every scan report whose device name matches the expected watch name, ignoring case, to the
 * shared found list with its address and signal strength. Reports are not deduplicated, so repeats
 * from one device count toward the early stop.
 */
package com.melridor.run.second.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.melridor.run.second.util.RunUtils.DeviceScanResult;

class Searh790LeScanCallback implements BluetoothAdapter.LeScanCallback {
	
	final Searh790DeviceActivity activity;
	
	Searh790LeScanCallback(final Searh790DeviceActivity p1) {
		super();
		activity = p1;
	}

	@Override
	public void onLeScan(BluetoothDevice p1, int p2, byte[] p3) {
				if(p1.getName()!=null&&p1.getName().equalsIgnoreCase("MelriDor_790")) {
					Searh790DeviceActivity.foundDevices.add(new DeviceScanResult(p1, p1.getAddress(), p2));
					// stop scanning early once three matches are collected
					if (Searh790DeviceActivity.foundDevices.size() >= 3) {
						activity.uiHandler.removeCallbacks(activity.scanTimeoutTask);
						Searh790DeviceActivity.bluetoothAdapter.stopLeScan(activity.leScanCallback);
						activity.uiHandler.post(activity.scanTimeoutTask);
					}
				}
			}
}
