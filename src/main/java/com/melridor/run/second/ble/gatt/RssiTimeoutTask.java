/*
 * Broadcasts the failure RSSI value -999 on ACTION_GET_RSSI_820I when run.
 */
package com.melridor.run.second.ble.gatt;

class RssiTimeoutTask implements Runnable {

    @Override
    public void run() {
        BleBroadcasts.broadcastRssi(BleManager.getContext(), "ACTION_GET_RSSI_820I", -999);
    }
}
