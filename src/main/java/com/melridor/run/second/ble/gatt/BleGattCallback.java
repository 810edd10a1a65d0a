/*
 * Handles GATT callbacks for the connection stored in BleManager.gatt and drives its setup
 * sequence. A successful connect starts service discovery. Discovery finds the control and notify
 * characteristics and enables notifications. The resulting descriptor write then requests pairing.
 * Disconnects, failed discovery, reads and notifications are reported through
 * BleManager.handleCharacteristic with an action string, while RSSI results go out as broadcasts.
 * The retryCount field is shared by the connect and discovery paths, and a fresh successful
 * connection resets it to zero.
 */
package com.melridor.run.second.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

/**
 * Routes every GATT event for the single connection held in BleManager.gatt;
 * results are passed on as action strings through handleCharacteristic or broadcasts.
 */
class BleGattCallback extends BluetoothGattCallback {

    /**
     * Counts the extra discoverServices() calls made since the last successful connection;
     * onServicesDiscovered stops retrying once it reaches 5.
     */
    private int retryCount = 0;

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                        int newState) {
        if (gatt != null && BleManager.gatt != null) {
            // A callback for any GATT object other than the current one is disconnected and
            // closed, and BleManager state is left untouched.
            if (!gatt.equals(BleManager.gatt)) {
                BleManager.logMessage("onConnectionStateChange() gatt not equal, close it");
                gatt.disconnect();
                gatt.close();
            } else {
                if (status == BluetoothGatt.GATT_SUCCESS
                        && newState == BluetoothProfile.STATE_CONNECTED) {

                    retryCount = 0;
                    BleManager.gatt.discoverServices();
                    BleManager.logMessage("onConnectionStateChange() connected and gatt equal, start discoverServices()");
                } else {
                    // Any non-success status, or any state other than connected, counts as a
                    // disconnect: the manager is marked not ready before the disconnect action is
                    // reported.
                    BleManager.ready = false;
                    BleManager.logMessage("onConnectionStateChange() error and gatt equal");
                    BleManager.handleCharacteristic("ACTION_DISCONNECT_820I", null);
                }
            }
        } else {
            BleManager.logMessage("onConnectionStateChange() gatt "
                    + (gatt == null ? "null" : "not null")
                    + ",mBluetoothGatt "
                    + (BleManager.gatt == null ? "null" : "not null"));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Both characteristics are cleared first, so findCharacteristics starts from null rather
        // than from the result of an earlier discovery.
        BleManager.controlCharacteristic = null;
        BleManager.notifyCharacteristic = null;

        boolean isSuccess = false;

        if (BleManager.findCharacteristics(BleManager.gatt
                .getServices())) {

            BleManager.logMessage("getServices() success, status connected");
            // controlCharacteristic is dereferenced straight after findCharacteristics returns
            // true, which relies on that call having set it.
            final int charaProp = BleManager.controlCharacteristic.getProperties();
            if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                isSuccess = BleManager.setNotificationEnabled(BleManager.controlCharacteristic, true);
            }
        }

        // Retry service discovery a limited number of times before reporting failure
        if (!isSuccess) {
            // For example, with retryCount at 4 a failure retries once more and the count becomes
            // 5; the next failure reports ACTION_DISCOVER_SERVICE_FAILED_820I. A null gatt skips
            // straight to the failure report.
            if (BleManager.gatt != null && retryCount < 5) {
                retryCount++;
                BleManager.gatt.discoverServices();
                BleManager.logMessage("onServicesDiscovered(), isSuccess = false, discoverServices again, retry count = " + retryCount);
            } else {
                BleManager.logMessage("getServices() failed");
                BleManager.ready = false;
                BleManager.handleCharacteristic("ACTION_DISCOVER_SERVICE_FAILED_820I", null);
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status) {
        // Pairing is requested on every descriptor write, whatever the status; this is the step
        // that follows enabling notifications in onServicesDiscovered.
        BleManager.requestPairing();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        BleManager.handleCharacteristic("ACTION_BATTERY_DATA_820i", characteristic);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        BleManager.handleCharacteristic("ACTION_DATA_AVAILABLE_820i", characteristic);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // A reply has arrived, so the pending RSSI runnable is removed before either result is
        // broadcast.
        BleManager.rssiHandler.removeCallbacks(BleManager.rssiRunnable);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BleBroadcasts.broadcastRssi(BleManager.getContext(), "ACTION_GET_RSSI_820I", rssi);
        } else {
            // -999 marks a failed reading, the same value RssiTimeoutTask broadcasts.
            BleBroadcasts.broadcastRssi(BleManager.getContext(), "ACTION_GET_RSSI_820I", -999);
        }
    }

}
