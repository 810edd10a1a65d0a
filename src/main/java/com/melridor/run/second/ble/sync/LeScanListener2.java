/*
 * Bluetooth LE scan callback bound to the 110i sync service; onLeScan takes no action on any
 * reported device.
 */
package com.melridor.run.second.ble.sync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class LeScanListener2 implements BluetoothAdapter.LeScanCallback {
	final RunSyncServiceFor110i service;
	
	LeScanListener2(RunSyncServiceFor110i service) {
		this.service = service;
	}
	
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
	}
}
