/*
 * LE scan callback tied to the 110i Plus sync service; onLeScan has an empty body, so every scan
 * result is dropped and nothing in the service changes.
 */
package com.melridor.run.second.ble.sync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class BleScanCallback3 implements BluetoothAdapter.LeScanCallback {
        final RunSyncServiceFor110iPlus service;

        BleScanCallback3(RunSyncServiceFor110iPlus syncService) {
            service = syncService;
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        }
    }
