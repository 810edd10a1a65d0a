/*
 * Collects BLE scan hits for the plain 110i search into the activity's static devices list,
 * storing the device, its address and its RSSI for each match. At three or more entries it stops
 * the scan and runs scanTimeoutRunnable right away on the activity's handler, which cuts the scan
 * short.
 */
package com.melridor.run.second.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.melridor.run.second.util.RunUtils;

class Device110iScanCallback implements BluetoothAdapter.LeScanCallback {
    final Searh110iDeviceActivity activity;

    Device110iScanCallback(Searh110iDeviceActivity sda) {
        this.activity = sda;
    }

    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        RunUtils.DeviceScanResult scanResult;
        // Only devices named "MelriDor_110i", ignoring case, are kept. The match is exact, so
        // "MelriDor_110i_Plus" is skipped, and so are unnamed devices.
        if ((device.getName() != null) && (device.getName().equalsIgnoreCase("MelriDor_110i"))) {
            scanResult = new RunUtils.DeviceScanResult(device, device.getAddress(), rssi);
            Searh110iDeviceActivity.devices.add(scanResult);
            if(Searh110iDeviceActivity.devices.size() >= 3) {
                // Cancelling the scheduled scanTimeoutRunnable first means it runs only once, from
                // the post below, and not again later.
                activity.handler.removeCallbacks(activity.scanTimeoutRunnable);
                Searh110iDeviceActivity.bluetoothAdapter.stopLeScan(activity.leScanCallback);
                activity.handler.post(activity.scanTimeoutRunnable);
            }
        }
    }
}
