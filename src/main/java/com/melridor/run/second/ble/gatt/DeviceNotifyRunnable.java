/*
 * Posted by readRssi after timeoutMs; broadcasts the fixed RSSI value -999 for the manager's
 * deviceId through BleBroadcasts.
 */
package com.melridor.run.second.ble.gatt;

class DeviceNotifyRunnable implements Runnable {

    private final BleConnectionManager manager;

    DeviceNotifyRunnable(BleConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        BleBroadcasts.broadcastRssi(manager.getContext(), manager.deviceId, -999);
    }
}
