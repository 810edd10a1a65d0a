/*
 * Confirms the PIN dialog for the 110i search. The typed text is converted to PIN bytes and set on
 * the device being bonded, and both steps call BluetoothDevice methods found by reflection. Any
 * exception clears the target address and reports a failed search.
 */
package com.melridor.run.second.ui;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.widget.EditText;

class Searh110iPinInputClickListener implements DialogInterface.OnClickListener {
    final Searh110iDeviceActivity activity;
    private final EditText pinInput;

    Searh110iPinInputClickListener(Searh110iDeviceActivity sda, EditText et) {
        this.activity = sda;
        this.pinInput = et;
    }

    public void onClick(DialogInterface dialog, int which) {
        String editString = pinInput.getText().toString();
        try {
            // convert the entered PIN and hand it to the bonding device through reflection
            Class<?> deviceClass = Class.forName(BluetoothDevice.class.getCanonicalName());
            byte[] pinBytes = (byte[])deviceClass.getMethod("convertPinToBytes", new Class[] {String.class})
                    .invoke(activity.bondingDevice, new Object[] {editString});
            // setPin is invoked on bondingDevice, so the bond receiver must already have stored
            // that device when the dialog is confirmed.
            deviceClass.getMethod("setPin", new Class[] {byte[].class})
                    .invoke(activity.bondingDevice, new Object[] {pinBytes});
        } catch (Exception e) {
            Searh110iDeviceActivity.targetAddress = "";
            activity.onSearchFinished(false);
        }
    }
}
