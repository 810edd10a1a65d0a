/*
 * Receives bond-state and pairing-request broadcasts for the 110i Plus search and turns them into
 * search results or a bond wait. Each bond-state change stamps lastConnectTime and cancels the
 * pending retryTask. A bonded state reports success, while a not-bonded state clears deviceAddress
 * and reports failure. When bonding needs input, the receiver keeps the device and schedules
 * retryTask after scanDuration: on API 18 this comes from the bonding state, and on API 19 and
 * later from the pairing request.
 */
package com.melridor.run.second.ui;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

class Plus110iBondReceiver extends BroadcastReceiver {
    final Searh110iPlusDeviceActivity activity;

    Plus110iBondReceiver(Searh110iPlusDeviceActivity se) {
        this.activity = se;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if(action.equals("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
            // Stamping the time here lets the timeout task see that a bond event was recent and do
            // nothing.
            activity.lastConnectTime = System.currentTimeMillis();
            activity.timeoutHandler.removeCallbacks(activity.retryTask);
            // The default of -1 matches no case, so an intent without the extra falls to default
            // and is ignored.
            switch (intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1)) {
                case 10: // not bonded
                    Searh110iPlusDeviceActivity.deviceAddress = "";
                    activity.handleSearchResult(false);
                    break;
                case 11: // bonding
                    // Only API level 18 waits on the bonding state; later levels arm the same wait
                    // from PAIRING_REQUEST below, so the wait is not armed twice.
                    if (Build.VERSION.SDK_INT == 18) {
                        activity.bondDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                        activity.timeoutHandler.postDelayed(activity.retryTask, activity.scanDuration);
                    }
                    break;
                case 12: // bonded
                    activity.handleSearchResult(true);
                    break;
                default:
                    break;
            }
        }else if(action.equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
            if(Build.VERSION.SDK_INT >= 19) { // Android API level : 19 or more
                activity.bondDevice = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                activity.timeoutHandler.postDelayed(activity.retryTask, activity.scanDuration);
            }
        }
    }
}
