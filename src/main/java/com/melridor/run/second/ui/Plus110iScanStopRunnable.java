/*
 * Stops the 110i Plus scan, picks the found device with the strongest signal and asks it to bond
 * through createBond, which is called by reflection. The chosen address is saved in the static
 * deviceAddress before the bond request. If reflection throws, the address is cleared and the
 * search is reported as failed. Without a candidate that passes the address check, the error phase
 * is shown on the UI thread.
 */
package com.melridor.run.second.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.melridor.run.second.util.RunUtils;

import java.util.Iterator;

class Plus110iScanStopRunnable implements Runnable {
    final Searh110iPlusDeviceActivity activity;

    Plus110iScanStopRunnable(Searh110iPlusDeviceActivity se) {
        this.activity = se;
    }

    public void run() {
        activity.uiHandler.removeCallbacks(activity.scanTimeoutTask);
        Searh110iPlusDeviceActivity.bluetoothAdapter.stopLeScan(activity.leScanCallback);
        // The search starts from an empty result, so a candidate needs an rssi above its default
        // to replace it, and the winner must still pass the address check.
        RunUtils.DeviceScanResult nextCandidate = new RunUtils.DeviceScanResult();
        boolean hasValidNextCandidate = false;
        if (Searh110iPlusDeviceActivity.foundDevices.size() != 0)
        {
            // keep the result with the strongest signal
            Iterator<RunUtils.DeviceScanResult> candidateIterator = Searh110iPlusDeviceActivity.foundDevices.iterator();
            while (candidateIterator.hasNext())
            {
                RunUtils.DeviceScanResult candidate = candidateIterator.next();
                // Ties keep the first result seen; with two entries at -55, the earlier one stays
                // selected.
                if (candidate.rssi > nextCandidate.rssi) {
                    nextCandidate = candidate;
                }
            }
            // checkBluetoothAddress needs the upper-case, colon-separated form, such as
            // 00:11:22:AA:BB:CC. Any other value leads to the error phase.
            hasValidNextCandidate = BluetoothAdapter.checkBluetoothAddress(nextCandidate.name);
        }
        if (hasValidNextCandidate) {
            Searh110iPlusDeviceActivity.deviceAddress = nextCandidate.name;
            try
            {
                BluetoothDevice bonder = nextCandidate.device;
                bonder.getClass().getMethod("createBond", new Class[0]).invoke(bonder, new Object[0]);
            }
            catch (Exception e)
            {
                Searh110iPlusDeviceActivity.deviceAddress = "";
                activity.handleSearchResult(false);
            }
        } else {
            // runOnUiThread keeps the phase change and view update on the main thread.
            activity.runOnUiThread(new Plus110iBondErrorRunnable(this));
        }
    }
}
