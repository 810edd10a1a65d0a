/*
 * Scan callback: when the device's address matches BleManager.macAddress, ignoring case, and its
 * RSSI is above -90, it cancels the timers, stops scanning and connects.
 */
package com.melridor.run.second.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class LeScanListener implements BluetoothAdapter.LeScanCallback {

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		if (device.getAddress().equalsIgnoreCase(BleManager.macAddress) && rssi > -90) {
			BleManager.cancelPendingCallbacks();	
			BleManager.bluetoothAdapter.stopLeScan(BleManager.scanCallback);
			BleManager.connectDevice();
		}
	}

}
