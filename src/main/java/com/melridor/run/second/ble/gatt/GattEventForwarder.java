/*
 * Receives GATT callbacks and forwards them to a BleConnectionManager, reading and updating its
 * fields directly. A state change on the current gatt either starts service discovery once or, on
 * failure or disconnection, resets the connection, reports a null response and reconnects unless a
 * disconnect is in progress. Callbacks that come from any other gatt close that gatt. Reads,
 * notifications, descriptor writes, service discovery and RSSI results are handed to the manager
 * or broadcast.
 */
package com.melridor.run.second.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

class GattEventForwarder extends BluetoothGattCallback {
    final BleConnectionManager connection;

    GattEventForwarder(BleConnectionManager bleConnectionManager) {
        this.connection = bleConnectionManager;
    }

    public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
        // When either gatt is null, nothing happens besides logging.
        if ((bluetoothGatt == null) || (connection.gatt == null)) {
            BleConnectionManager bleConnectionManager = this.connection;
            StringBuilder sb = new StringBuilder();
            sb.append("onConnectionStateChange() gatt ");
            sb.append(bluetoothGatt == null ? "null" : "not null");
            sb.append(",mBluetoothGatt ");
            sb.append(this.connection.gatt == null ? "null" : "not null");
            bleConnectionManager.log(sb.toString());
        } else if (!bluetoothGatt.equals(connection.gatt)) {
            this.connection.log("onConnectionStateChange() gatt not equal, close it");
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        } else if (status != 0 || newState != 2) {
            this.connection.gattConnecting = false;
            this.connection.connected = false;
            this.connection.log("onConnectionStateChange() error and gatt equal");
            this.connection.onResponse(this.connection.pairingKey, null);
            this.connection.connectionState = BleConnectionManager.ConnectionState.Disconnected;
            this.connection.updateNotification();
            if (this.connection.disconnecting) {
                return;
            }
			// Reconnects with the second argument true when either incomingBusy or autoConnect is
			// true.
			connection.connect(true, this.connection.incomingBusy ? this.connection.incomingBusy : BleConnectionManager.autoConnect);
        } else if (!this.connection.gattConnecting) {
            this.connection.gattConnecting = true;
            this.connection.retryCount = 0;
            this.connection.gatt.discoverServices();
            this.connection.log("onConnectionStateChange() connected and gatt equal, start discoverServices()");
            this.connection.connectionState = BleConnectionManager.ConnectionState.Get_Service;
            this.connection.updateNotification();
        } else {
            this.connection.log("onConnectionStateChange() connected and gatt equal, mIsInDiscoverServiceFlow = true");
        }
    }

    public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
        this.connection.onServicesDiscovered2(bluetoothGatt, status);
    }

    public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
        this.connection.onDescriptorWrite(bluetoothGatt, bluetoothGattDescriptor, status);
    }

    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        // Reads are reported under statusCommand. If the last notify was more than 5 s ago, the
        // firmware wait is dropped; otherwise, while still waiting, the firmware version is
        // requested again.
        this.connection.onResponse(this.connection.statusCommand, bluetoothGattCharacteristic);
        if (System.currentTimeMillis() - this.connection.lastNotifyTime > 5000L) {
            this.connection.waitingFirmwareResponse = false;
        }
        if (this.connection.waitingFirmwareResponse) {
            this.connection.getDeviceFirmwareVersion2();
        }
    }

    public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        this.connection.onResponse(this.connection.responseKey, bluetoothGattCharacteristic);
    }

    public void onReadRemoteRssi(BluetoothGatt bluetoothGatt, int rssi, int status) {
        // Cancels the pending RSSI task; a failed read is broadcast as the value -999.
        this.connection.rssiHandler.removeCallbacks(this.connection.rssiRunnable);
        if (status == 0) {
            BleBroadcasts.broadcastRssi(this.connection.getContext(), this.connection.deviceId, rssi);
        } else {
            BleBroadcasts.broadcastRssi(this.connection.getContext(), this.connection.deviceId, -999);
        }
    }
}
