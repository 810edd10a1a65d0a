package com.melridor.run.second.notification;

import com.melridor.run.second.ble.gatt.CareWatchConfig.BleCommandSender;
import com.melridor.run.second.ble.gatt.Watch110iConfig.BleFitnessCommands;
import com.melridor.run.second.ble.gatt.Watch110iPlusConfig.Watch110iPlusConnection;
import com.melridor.run.second.ble.gatt.XProConfig.BleDeviceManager;

class DelayedReconnect implements Runnable {
    final BluetoothStateReceiver receiver;

    DelayedReconnect(BluetoothStateReceiver bluetoothStateReceiver) {
        this.receiver = bluetoothStateReceiver;
    }

    /**
     * Runs after Bluetooth has turned off. Each manager gets a startScan immediately followed by
     * stopScan, in a fixed order.
     */
    @Override
    public void run() {
        BleDeviceManager.startScan();
        BleDeviceManager.stopScan();
        BleFitnessCommands.startScan();
        BleFitnessCommands.stopScan();
        Watch110iPlusConnection.startScan();
        Watch110iPlusConnection.stopScan();
        BleCommandSender.startScan();
        BleCommandSender.stopScan();
    }
}
