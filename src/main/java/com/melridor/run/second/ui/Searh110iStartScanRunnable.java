/*
 * Starts a BLE scan on the shared static adapter and sends results to the activity's
 * leScanCallback; the stop paths pass that same callback to stopLeScan.
 */
package com.melridor.run.second.ui;

class Searh110iStartScanRunnable implements Runnable {
    final Searh110iDeviceActivity activity;

    Searh110iStartScanRunnable(Searh110iDeviceActivity sda) {
        this.activity = sda;
    }

    public void run() {
        Searh110iDeviceActivity.bluetoothAdapter.startLeScan(activity.leScanCallback);
    }
}
