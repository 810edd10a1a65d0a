/*
 * Runs 500 ms after the adapter reports off. For each of the four watch profiles in a fixed order,
 * it calls startScan immediately followed by stopScan.
 */
package com.melridor.run.second.notification;

import com.melridor.run.second.ble.gatt.CareWatchConfig;
import com.melridor.run.second.ble.gatt.Watch110iConfig;
import com.melridor.run.second.ble.gatt.Watch110iPlusConfig;
import com.melridor.run.second.ble.gatt.XProConfig;

class DelayedReconnect implements Runnable {
    final BluetoothStateReceiver receiver;

    DelayedReconnect(BluetoothStateReceiver bluetoothStateReceiver) {
        this.receiver = bluetoothStateReceiver;
    }

    @Override
    public void run() {
        // Each profile's start and stop pair completes before the next profile's pair begins.
        XProConfig.profile.startScan();
        XProConfig.profile.stopScan();
        Watch110iConfig.DEVICE_CONFIG.startScan();
        Watch110iConfig.DEVICE_CONFIG.stopScan();
        Watch110iPlusConfig.DEVICE_CONFIG.startScan();
        Watch110iPlusConfig.DEVICE_CONFIG.stopScan();
        CareWatchConfig.profile.startScan();
        CareWatchConfig.profile.stopScan();
    }
}
