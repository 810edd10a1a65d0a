/*
 * Receives LE scan results from scans started by StartScanRunnable and only passes each device's
 * address to the manager's log; it never selects or connects a device.
 */
package com.melridor.run.second.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class ScanCallback implements BluetoothAdapter.LeScanCallback {

    private final BleConnectionManager manager;

    ScanCallback(BleConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        manager.log(device.getAddress());
    }
}
