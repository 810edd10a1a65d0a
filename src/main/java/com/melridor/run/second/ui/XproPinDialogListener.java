/*
 * On confirm, turns the typed PIN into bytes and sets it on the activity's bondingDevice, both
 * through reflection on BluetoothDevice. If either call throws, the target address is cleared and
 * bonding is reported as failed.
 */
package com.melridor.run.second.ui;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.widget.EditText;

import java.lang.reflect.Method;

class XproPinDialogListener implements DialogInterface.OnClickListener {

    final SearhXPRODeviceActivity activity;
    private final EditText input;

    XproPinDialogListener(SearhXPRODeviceActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    public void onClick(DialogInterface arg0, int arg1) {
        String pin = input.getText().toString();
        try {
            Class<?> class1 = Class.forName(BluetoothDevice.class.getCanonicalName());
            Method convertMethod = class1.getMethod("convertPinToBytes", String.class);
            // bondingDevice is set by XproBondStateReceiver. If it is still null, invoke throws
            // and the catch reports failure.
            byte[] bytes = (byte[]) convertMethod.invoke(activity.bondingDevice, pin);
            Method setMethod = class1.getMethod("setPin", byte[].class);
            setMethod.invoke(activity.bondingDevice, (Object) bytes);
        } catch (Exception ex) {
            SearhXPRODeviceActivity.targetAddress = "";
            activity.onBondingFinished(false);
        }
    };
}
