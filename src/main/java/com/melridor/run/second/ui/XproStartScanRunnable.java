/*
 * When run, starts an LE scan on the shared static adapter, and results are delivered to the
 * activity's scanCallback.
 */
package com.melridor.run.second.ui;

class XproStartScanRunnable implements Runnable {

    final SearhXPRODeviceActivity activity;

    XproStartScanRunnable(SearhXPRODeviceActivity activity) {
        this.activity = activity;
    }

    public void run() {
        SearhXPRODeviceActivity.bluetoothAdapter.startLeScan(activity.scanCallback);
    }
}
