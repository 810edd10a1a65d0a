/*
 * Ends the LE scan, then calls connect(true, false), starting a non-polling connect attempt whose
 * delay scheduleConnect picks.
 */
package com.melridor.run.second.ble.gatt;

class StopScanRunnable implements Runnable {

    private final BleConnectionManager manager;

    StopScanRunnable(BleConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.bluetoothAdapter.stopLeScan(manager.leScanCallback);
        manager.connect(true, false);
    }
}
