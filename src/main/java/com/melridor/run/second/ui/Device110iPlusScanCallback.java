/*
 * Collects BLE scan hits for the 110i Plus search. Each matching advertisement is wrapped with its
 * device, address and RSSI and appended to the activity's static foundDevices list. Once three or
 * more entries are held, the callback cancels the pending scanTimeoutTask, stops the scan and
 * posts that task at once, so the scan ends early instead of waiting for its timeout.
 */
package com.melridor.run.second.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.melridor.run.second.util.RunUtils;

class Device110iPlusScanCallback implements BluetoothAdapter.LeScanCallback {
    final Searh110iPlusDeviceActivity activity;

    Device110iPlusScanCallback(Searh110iPlusDeviceActivity se) {
        this.activity = se;
    }

    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        RunUtils.DeviceScanResult scanResult;
        // The name must be exactly "MelriDor_110i_Plus", ignoring case, so plain 110i devices and
        // unnamed devices are skipped.
        if ((device.getName() != null) && (device.getName().equalsIgnoreCase("MelriDor_110i_Plus")))
        {
            scanResult = new RunUtils.DeviceScanResult(device, device.getAddress(), rssi);
            Searh110iPlusDeviceActivity.foundDevices.add(scanResult);

            if(Searh110iPlusDeviceActivity.foundDevices.size() >= 3) {
                // Removing the delayed copy before posting means scanTimeoutTask runs once, from
                // the post below, and not a second time at its scheduled time.
                activity.uiHandler.removeCallbacks(activity.scanTimeoutTask);
                Searh110iPlusDeviceActivity.bluetoothAdapter.stopLeScan(activity.leScanCallback);
                activity.uiHandler.post(activity.scanTimeoutTask);
            }
        }
    }
}
