/*
 * Follows bonding of the chosen X-PRO watch through system broadcasts. Every bond-state change
 * records the time and cancels the pending retry task. A bonded state then reports success, and
 * none clears the target address and reports failure. Bonding on Android 4.3 keeps the device and
 * reposts the retry task after scanDuration, and a pairing request on Android 4.4 or later does
 * the same.
 */
package com.melridor.run.second.ui;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

class XproBondStateReceiver extends BroadcastReceiver {

    final SearhXPRODeviceActivity activity;

    XproBondStateReceiver(SearhXPRODeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
            // XproBondTimeoutRunnable acts only once scanDuration minus 500 ms have passed since
            // this time, so each broadcast pushes that point back.
            activity.lastConnectMillis = System.currentTimeMillis();
            activity.mainHandler.removeCallbacks(activity.retryTask);
            // -1 is the fallback when the extra is missing; it reaches the default case and is
            // ignored.
            int state = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1);
            switch (state) {
                case BluetoothDevice.BOND_BONDED:
                    activity.onBondingFinished(true);
                    break;
                case BluetoothDevice.BOND_BONDING:
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        activity.bondingDevice = (BluetoothDevice) intent
                                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        activity.mainHandler.postDelayed(activity.retryTask, activity.scanDuration);
                    }
                    break;
                case BluetoothDevice.BOND_NONE:
                    SearhXPRODeviceActivity.targetAddress = "";
                    activity.onBondingFinished(false);
                    break;
                default:
                    break;
            }
        } else if (action.equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                activity.bondingDevice = (BluetoothDevice) intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                activity.mainHandler.postDelayed(activity.retryTask, activity.scanDuration);
            }
        }
    }
}
