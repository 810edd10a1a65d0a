/*
 * Runnable that the listener service posts 30 seconds after onCreate to start listening for
 * Bluetooth adapter state broadcasts.
 */
package com.melridor.run.second.notification;

import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;

class BluetoothReceiverRegistrar implements Runnable {
    final NotificationListenerForRUN service;

    BluetoothReceiverRegistrar(NotificationListenerForRUN service2) {
        this.service = service2;
    }

    @Override
    public void run() {
        // The flag is set before registering so that onDestroy knows it must unregister
        // bluetoothReceiver once this has run.
        this.service.receiverRegistered = true;
        this.service.registerReceiver(this.service.bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }
}
