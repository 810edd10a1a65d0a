package com.melridor.run.second.ble.gatt;

/**
 * Ends a scan that found nothing in time and reports it as a disconnect.
 */
class ScanTimeoutTask implements Runnable {

    @Override
    public void run() {
        BleConnectionManager.bluetoothAdapter.stopLeScan(BleConnectionManager.scanCallback);
        // Stops pending tasks so no other timeout fires after this one.
        BleConnectionManager.cancelPendingCallbacks();
        BleConnectionManager.handleCharacteristic("ACTION_DISCONNECT_820I", null);
    }
}
