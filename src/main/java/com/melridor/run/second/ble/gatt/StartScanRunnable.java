/*
 * Starts an LE scan with the manager's leScanCallback and posts stopScanRunnable ten seconds later
 * to end it and move on to connecting.
 */
package com.melridor.run.second.ble.gatt;

class StartScanRunnable implements Runnable {

    private final BleConnectionManager manager;

    StartScanRunnable(BleConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.bluetoothAdapter.startLeScan(manager.leScanCallback);
        manager.handler.postDelayed(manager.stopScanRunnable, 10000);

    }
}
