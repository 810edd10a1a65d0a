/*
 * Receives bond-state and pairing-request broadcasts for the 110i search. Each bond-state change
 * stamps lastConnectTime and cancels the pending stopScanRunnable. A bonded state finishes the
 * search successfully, while a not-bonded state clears targetAddress and reports failure. When
 * bonding needs input, the receiver stores the device and arms stopScanRunnable after timeoutMs:
 * on API 18 this comes from the bonding state, and on API 19 and later from the pairing request.
 */
package com.melridor.run.second.ui;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

class Searh110iBondReceiver extends BroadcastReceiver {
    final Searh110iDeviceActivity activity;

    Searh110iBondReceiver(Searh110iDeviceActivity sda) {
        this.activity = sda;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if(action.equals("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
            // This timestamp is what the timeout task compares against, so a recent bond event
            // keeps it from acting.
            activity.lastConnectTime = System.currentTimeMillis();
            activity.timeoutHandler.removeCallbacks(activity.stopScanRunnable);
            // An intent without the state extra yields -1, matches no case and is ignored.
            switch(intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1)) {
                default:
                    break;
                case 12: // bonded
                    activity.onSearchFinished(true);
                    break;
                case 10: // not bonded
                    Searh110iDeviceActivity.targetAddress = "";
                    activity.onSearchFinished(false);
                    break;
                case 11: // bonding
                    // Only API level 18 arms the wait here; later levels arm it from
                    // PAIRING_REQUEST below, so the wait starts once per pairing.
                    if(Build.VERSION.SDK_INT == 18) {
                        activity.bondingDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                        activity.timeoutHandler.postDelayed(activity.stopScanRunnable, activity.timeoutMs);
                    }
                    break;
            }
        }else if(action.equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
            if(Build.VERSION.SDK_INT >= 19) { // Android API level : 19 or more
                activity.bondingDevice = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                activity.timeoutHandler.postDelayed(activity.stopScanRunnable, activity.timeoutMs);
            }
        }
    }
}
