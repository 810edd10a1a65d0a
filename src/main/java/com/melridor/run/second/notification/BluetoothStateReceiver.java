/*
 * Reacts to Bluetooth adapter state broadcasts for the listener service. When the adapter goes
 * off, it schedules a scan start and stop cycle. When it comes on, it records the time and
 * schedules a reconnect of all watch profiles. Delays run on a Handler created inside onReceive,
 * which binds to the calling thread's looper.
 */
package com.melridor.run.second.notification;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.melridor.run.second.util.RunUtils;
import com.melridor.run.second.util.ScanFlags;

class BluetoothStateReceiver extends BroadcastReceiver {
    final NotificationListenerForRUN service;

    BluetoothStateReceiver(NotificationListenerForRUN service2) {
        this.service = service2;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE)) {
                // 10 is the platform's BluetoothAdapter.STATE_OFF; the 500 ms delay lets
                // DelayedReconnect run after the broadcast has returned.
                case 10:
                    new Handler().postDelayed(new DelayedReconnect(this), 500);
                    return;
                // 12 is BluetoothAdapter.STATE_ON. lastSyncTime is stamped on every ON broadcast,
                // before the debounce below.
                case 12:
                    RunUtils.lastSyncTime=System.currentTimeMillis();
                    // Debounce kept in the service field: ON broadcasts at t=0 and t=1500 ms
                    // handle only the first, and one at t=2500 is handled again. The field starts
                    // at 0, so the first ON always passes.
                    if (System.currentTimeMillis() - this.service.lastBtStateTime > 2000) {
                        this.service.lastBtStateTime = System.currentTimeMillis();
                        // No reconnect is scheduled while ScanFlags.scanInProgress is set,
                        // although lastBtStateTime has already been updated.
                        if (!ScanFlags.scanInProgress) {
                            new Handler().postDelayed(new DelayedStartAll(this), 1000);
                            return;
                        }
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }
}
