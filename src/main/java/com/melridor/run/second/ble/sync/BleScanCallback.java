/*
 * Receives BLE scan results for the service but leaves onLeScan empty, so found devices, signal
 * strength and scan records are dropped.
 */
package com.melridor.run.second.ble.sync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class BleScanCallback implements BluetoothAdapter.LeScanCallback {
    final RunSyncServiceFor820i service;

    BleScanCallback(RunSyncServiceFor820i service) {
        this.service = service;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
    }
}
