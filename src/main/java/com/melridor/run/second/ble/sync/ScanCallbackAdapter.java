/*
 * A BluetoothAdapter.LeScanCallback that holds the XPRO sync service; its onLeScan takes no action
 * on any scan result it receives.
 */
package com.melridor.run.second.ble.sync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class ScanCallbackAdapter implements BluetoothAdapter.LeScanCallback {
    final RunSyncServiceForXPRO service;

    ScanCallbackAdapter(RunSyncServiceForXPRO runSyncServiceForXPRO) {
    	service = runSyncServiceForXPRO;
    }

    @Override
	public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] advertisData) {
	}
}
