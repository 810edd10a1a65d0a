package com.melridor.run.second.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.melridor.run.second.util.RunUtils;

class XproScanCallback implements BluetoothAdapter.LeScanCallback {

    final SearhXPRODeviceActivity activity;

    XproScanCallback(SearhXPRODeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Only devices whose name is MelriDor_X-PRO, case ignored, are collected; devices with no
        // name are skipped.
        if (device.getName() != null && device.getName().equalsIgnoreCase("MelriDor_X-PRO")) {
            // Each watch is added once, so only three distinct watches end the scan early.
            for (RunUtils.DeviceScanResult seen : SearhXPRODeviceActivity.scanResults) {
                if (seen.name.equals(device.getAddress())) {
                    return;
                }
            }
            SearhXPRODeviceActivity.scanResults.add(new RunUtils.DeviceScanResult(device, device.getAddress(), rssi));
            // At three the timeout is cancelled, the scan stops and the pick runs at once.
            if (SearhXPRODeviceActivity.scanResults.size() >= 3) {
                activity.uiHandler.removeCallbacks(activity.scanTimeoutTask);
                SearhXPRODeviceActivity.bluetoothAdapter.stopLeScan(activity.scanCallback);
                activity.uiHandler.post(activity.scanTimeoutTask);
            }
        }
    }
}
