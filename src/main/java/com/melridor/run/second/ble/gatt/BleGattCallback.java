package com.melridor.run.second.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

/**
 * Routes every GATT event for the single connection held in BleConnectionManager.mBluetoothGatt;
 * results are passed on as action strings through handleCharacteristic or broadcasts.
 */
class BleGattCallback extends BluetoothGattCallback {

    /**
     * Counts discovery retries since the last successful connect; reset on connect so each new
     * link gets the full five retries.
     */
    private int retryCount = 0;

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                        int newState) {
        // A null on either side only gets logged, so no disconnect action is sent in that case.
        if (gatt != null && BleConnectionManager.mBluetoothGatt != null) {
            // A callback from a gatt other than the managed one is stale; it is closed so it
            // cannot hold a connection and does not touch Ready.
            if (!gatt.equals(BleConnectionManager.mBluetoothGatt)) {
                BleConnectionManager.logMessage("onConnectionStateChange() gatt not equal, close it");
                gatt.disconnect();
                gatt.close();
            } else {
                if (status == BluetoothGatt.GATT_SUCCESS
                        && newState == BluetoothProfile.STATE_CONNECTED) {

                    // Reset before discovery starts, since onServicesDiscovered may retry up to
                    // five times from here.
                    retryCount = 0;
                    BleConnectionManager.mBluetoothGatt.discoverServices();
                    BleConnectionManager.logMessage("onConnectionStateChange() connected and gatt equal, start discoverServices()");
                } else {
                    // Any non-success status or a non-connected state on the managed gatt counts
                    // as a disconnect.
                    BleConnectionManager.Ready = false;
                    BleConnectionManager.logMessage("onConnectionStateChange() error and gatt equal");
                    BleConnectionManager.handleCharacteristic("ACTION_DISCONNECT_820I", null);
                }
            }
        } else {
            BleConnectionManager.logMessage("onConnectionStateChange() gatt "
                    + (gatt == null ? "null" : "not null")
                    + ",mBluetoothGatt "
                    + (BleConnectionManager.mBluetoothGatt == null ? "null" : "not null"));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Cleared first so a failed lookup cannot leave characteristics from an earlier discovery
        // in place.
        BleConnectionManager.controlCharacteristic = null;
        BleConnectionManager.notifyCharacteristic = null;

        boolean isSuccess = false;

        if (BleConnectionManager.findCharacteristics(BleConnectionManager.mBluetoothGatt
                .getServices())) {

            BleConnectionManager.logMessage("getServices() success, status connected");
            final int charaProp = BleConnectionManager.controlCharacteristic.getProperties();
            // OR with a nonzero flag is always positive, so notification is always enabled once
            // characteristics are found.
            if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                isSuccess = BleConnectionManager.setNotificationEnabled(BleConnectionManager.controlCharacteristic, true);
            }
        }

        // Retry service discovery a limited number of times before reporting failure
        if (!isSuccess) {
            // At most five extra discoveries; with retryCount at 5, or no managed gatt, failure is
            // reported instead.
            if (BleConnectionManager.mBluetoothGatt != null && retryCount < 5) {
                retryCount++;
                BleConnectionManager.mBluetoothGatt.discoverServices();
                BleConnectionManager.logMessage("onServicesDiscovered(), isSuccess = false, discoverServices again, retry count = " + retryCount);
            } else {
                BleConnectionManager.logMessage("getServices() failed");
                BleConnectionManager.Ready = false;
                BleConnectionManager.handleCharacteristic("ACTION_DISCOVER_SERVICE_FAILED_820I", null);
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status) {
        // Fires after any descriptor write, including the notification enable above, and moves on
        // to pairing.
        BleConnectionManager.requestPairing();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        BleConnectionManager.handleCharacteristic("ACTION_BATTERY_DATA_820i", characteristic);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        BleConnectionManager.handleCharacteristic("ACTION_DATA_AVAILABLE_820i", characteristic);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // Cancels the pending RSSI timeout so it does not also broadcast for this reading.
        BleConnectionManager.rssiHandler.removeCallbacks(BleConnectionManager.rssiRunnable);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BleBroadcasts.broadcastRssi(BleConnectionManager.getContext(), "ACTION_GET_RSSI_820I", rssi);
        } else {
            // -999 reports a failed read, the same value the timeout task sends.
            BleBroadcasts.broadcastRssi(BleConnectionManager.getContext(), "ACTION_GET_RSSI_820I", -999);
        }
    }

}
