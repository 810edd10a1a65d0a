/*
 * Second half of toggleBluetooth: it re-enables the adapter after the disable, then schedules a
 * scan five seconds later on the manager's main-thread handler.
 */
package com.melridor.run.second.ble.gatt;

class EnableAdapterRunnable implements Runnable {

    private final BleConnectionManager manager;

    EnableAdapterRunnable(BleConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.bluetoothAdapter.enable();
        manager.handler.postDelayed(manager.startScanRunnable, 5000);
    }
}
