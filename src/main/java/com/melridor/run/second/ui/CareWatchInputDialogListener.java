/*
 * Handles the confirm button of a PIN dialog: the typed text is turned into PIN bytes and set on
 * the activity's pending Bluetooth device, both through reflection on BluetoothDevice. If either
 * reflective call throws, the stored device address is cleared and the scan is completed as
 * unsuccessful.
 */
package com.melridor.run.second.ui;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.widget.EditText;

import java.lang.reflect.Method;

class CareWatchInputDialogListener implements DialogInterface.OnClickListener {

    final SearhCareWatchDeviceActivity activity;
    private final EditText input;

    CareWatchInputDialogListener(SearhCareWatchDeviceActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    public void onClick(DialogInterface arg0, int arg1) {
        String pin = input.getText().toString();
        try {
            Class<?> class1 = Class.forName(BluetoothDevice.class.getCanonicalName());
            Method convertMethod = class1.getMethod("convertPinToBytes", String.class);
            // If pendingDevice is null, invoke throws, and the catch below reports failure.
            byte[] bytes = (byte[]) convertMethod.invoke(activity.pendingDevice, pin);
            Method setMethod = class1.getMethod("setPin", byte[].class);
            setMethod.invoke(activity.pendingDevice, (Object) bytes);
        } catch (Exception ex) {
            SearhCareWatchDeviceActivity.deviceAddress = "";
            activity.completeScan(false);
        }
    };
}
