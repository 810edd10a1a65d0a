/*
 * Bluetooth LE scan callback bound to the sync service; its onLeScan body is empty, so a scan
 * result changes no state.
 */
package com.melridor.run.second.ble.sync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class LeScanListener implements BluetoothAdapter.LeScanCallback {
    final RunSyncServiceFor790 service;

    LeScanListener(RunSyncServiceFor790 runSyncServiceFor790) {
        this.service = runSyncServiceFor790;
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bArr) {
    }
}
