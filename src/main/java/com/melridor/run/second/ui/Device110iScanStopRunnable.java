/*
 * Ends a 110i scan, picks the found device with the highest RSSI and asks it to bond through
 * createBond, which is called by reflection. The chosen address is saved in the static
 * targetAddress before the bond request. If reflection throws, the address is cleared and the
 * search is reported as failed. When no candidate passes the address check, the error stage is
 * shown on the UI thread through Device110iBondErrorRunnable.
 */
package com.melridor.run.second.ui;

import android.bluetooth.BluetoothAdapter;

import com.melridor.run.second.util.RunUtils;

import java.util.Iterator;

class Device110iScanStopRunnable implements Runnable {
    final Searh110iDeviceActivity activity;

    Device110iScanStopRunnable(Searh110iDeviceActivity sda) {
        this.activity = sda;
    }

    public void run() {
        activity.handler.removeCallbacks(activity.scanTimeoutRunnable);
        Searh110iDeviceActivity.bluetoothAdapter.stopLeScan(activity.leScanCallback);
        // The empty result is the baseline: if no candidate beats its default rssi, it stays
        // selected and must still pass the address check below.
        RunUtils.DeviceScanResult bestResult = new RunUtils.DeviceScanResult();
        boolean findTarget = false;
        if (Searh110iDeviceActivity.devices.size() != 0) {
            // keep the result with the strongest signal
            Iterator<RunUtils.DeviceScanResult> iterator = Searh110iDeviceActivity.devices.iterator();
            while (iterator.hasNext()) {
                RunUtils.DeviceScanResult candidate = iterator.next();
                // Strict greater-than keeps the earliest of equally strong results; with two hits
                // at -60, the first one stays chosen.
                if (candidate.rssi > bestResult.rssi) {
                    bestResult = candidate;
                }
            }
            // checkBluetoothAddress accepts only the upper-case, colon-separated form, such as
            // 00:11:22:AA:BB:CC. Anything else sends the flow to the error stage.
            findTarget = BluetoothAdapter.checkBluetoothAddress(bestResult.name);
        }
        if (findTarget) {
            Searh110iDeviceActivity.targetAddress = bestResult.name;
            try {
                bestResult.device.getClass().getMethod("createBond", (Class[]) null).invoke(bestResult.device, (Object[])null);
            } catch (Exception e) {
                Searh110iDeviceActivity.targetAddress = "";
                activity.onSearchFinished(false);
            }
        } else {
            // runOnUiThread keeps the stage change and view refresh on the main thread.
            activity.runOnUiThread(new Device110iBondErrorRunnable(this));
        }
    }
}
