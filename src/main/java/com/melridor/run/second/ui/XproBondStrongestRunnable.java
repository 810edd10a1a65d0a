package com.melridor.run.second.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.melridor.run.second.util.RunUtils;

import java.lang.reflect.Method;

/**
 * Ends the scan, picks the collected result with the strongest signal and starts bonding with it,
 * or shows the error state.
 */
class XproBondStrongestRunnable implements Runnable {

    final SearhXPRODeviceActivity activity;

    XproBondStrongestRunnable(SearhXPRODeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Stop scanning, find the one with strongest signal
        activity.uiHandler.removeCallbacks(activity.scanTimeoutTask);
        SearhXPRODeviceActivity.bluetoothAdapter.stopLeScan(activity.scanCallback);
        RunUtils.DeviceScanResult best = new RunUtils.DeviceScanResult();
        boolean valid = true;
        if (SearhXPRODeviceActivity.scanResults.size() != 0) {
            for (RunUtils.DeviceScanResult result : SearhXPRODeviceActivity.scanResults) {
                // Only a strictly greater rssi replaces best, so on a tie the earlier entry wins.
                if (result.rssi > best.rssi) {
                    best = result;
                }
            }
            // With results present, best.name must still pass as a Bluetooth address before it is
            // stored and bonded.
            valid = BluetoothAdapter.checkBluetoothAddress(best.name);
        } else {
            valid = false;
        }
        if (valid) {
            SearhXPRODeviceActivity.targetAddress = best.name;
            // A successful createBond only starts bonding; the outcome arrives through the
            // bond-state broadcast. A false result means the watch is bonded already, a bond is
            // under way (its broadcast is awaited), or bonding failed, which clears targetAddress
            // and reports failure, as any exception does.
            try {
                Method method = best.device.getClass().getMethod("createBond");
                Object started = method.invoke(best.device);
                if (!Boolean.TRUE.equals(started)) {
                    int bondState = best.device.getBondState();
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        activity.onBondingFinished(true);
                    } else if (bondState == BluetoothDevice.BOND_NONE) {
                        SearhXPRODeviceActivity.targetAddress = "";
                        activity.onBondingFinished(false);
                    }
                }
            } catch (Exception ex) {
                SearhXPRODeviceActivity.targetAddress = "";
                activity.onBondingFinished(false);
            }
        } else {
            // The error state and its UI change are run on the UI thread.
            activity.runOnUiThread(new XproShowErrorRunnable(this));
        }
    }
}
