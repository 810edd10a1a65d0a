/*
 * Scheduled connect step: when Bluetooth is enabled it re-resolves the device from the manager's
 * current address, opens the GATT link with the manager's callback, clears the static autoConnect
 * flag, records the connect time in preferences and releases connectFlowProgressing.
 */
package com.melridor.run.second.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;

import com.melridor.run.second.util.RunUtils;

class ConnectTask implements Runnable {

    private final BleConnectionManager manager;

    ConnectTask(BleConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {

            manager.log("mConnectDeviceRunnable is executed");

            // Drops any other queued copy so only this run happens.
            manager.connectHandler.removeCallbacks(manager.connectRunnable);

            System.gc();

            if(RunUtils.isBluetoothEnabled(manager.getContext())) {
                // Get BluetoothDevice
                if(manager.bluetoothAdapter != null && BluetoothAdapter.checkBluetoothAddress(manager.deviceAddress)) {
                    manager.bluetoothDevice = manager.bluetoothAdapter.getRemoteDevice(manager.deviceAddress);
                }
                else {
                    manager.bluetoothDevice = null;
                }

                // Set a GATT Callback handler and connect to GATT Server.
                if(manager.bluetoothDevice != null  && manager.getContext() != null) {
                    manager.gattConnecting = false;
                    // Android's autoConnect argument gets the inverse of the flag: a polling
                    // connect asks for a direct connection, any other lets the system connect when
                    // the device becomes available.
                    manager.gatt = manager.bluetoothDevice.connectGatt(manager.getContext(), !BleConnectionManager.autoConnect, manager.gattCallback);

                    BleConnectionManager.autoConnect = false;

                    // For debug
                    SharedPreferences prefs = manager.getContext().getSharedPreferences(manager.prefsName, Context.CONTEXT_RESTRICTED);
                    long connectTime = System.currentTimeMillis();
                    prefs.edit().putLong("lastConnectTime", connectTime).commit();
                    manager.log("mBluetoothDevice.connectGatt(), auto connect = " + !BleConnectionManager.autoConnect + ", lastConnectTime = " + connectTime);
                }

                // Reached only when Bluetooth is on; otherwise the guard stays set and connect()
                // keeps refusing until resetConnectFlow or setDeviceAddress clears it.
                manager.connectFlowProgressing = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
