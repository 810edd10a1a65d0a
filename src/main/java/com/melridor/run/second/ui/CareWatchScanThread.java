/*
 * When run, starts a Bluetooth LE scan on the activity's shared static adapter, and results go to
 * the activity's scan callback.
 */
package com.melridor.run.second.ui;

class CareWatchScanThread implements Runnable {

    final SearhCareWatchDeviceActivity activity;

    CareWatchScanThread(SearhCareWatchDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        SearhCareWatchDeviceActivity.bluetoothAdapter.startLeScan(activity.scanCallback);
    }
};
