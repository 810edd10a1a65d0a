/*
 * When run, stops the LE scan, cancels BleManager's pending callbacks, then reports
 * ACTION_DISCONNECT_820I.
 */
package com.melridor.run.second.ble.gatt;

class ScanTimeoutTask implements Runnable {

    @Override
    public void run() {
        BleManager.bluetoothAdapter.stopLeScan(BleManager.scanCallback);
        BleManager.cancelPendingCallbacks();
        BleManager.handleCharacteristic("ACTION_DISCONNECT_820I", null);
    }
}
