/*
 * Unpairs the watch once the dialog is confirmed. It removes the local device record and the
 * Bluetooth bonds, blanks the saved MAC address and disconnects the notification link. It then
 * starts a cloud sync so that the deleteDevice request can be sent, with the progress dialog shown
 * meanwhile.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;

import com.melridor.run.second.notification.NotificationListenerForRUN;
import com.melridor.run.second.util.RunUtils;

import java.util.Set;

class UnpairDeviceListener implements DialogInterface.OnClickListener {
    final Device110iDetailActivity activity;

    UnpairDeviceListener(Device110iDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // CloudSyncCallback switches on pendingAction, so this is set before startCloudSync at the
        // end.
        activity.pendingAction = RunUtils.DeviceCommand.deleteDevice;
        RunUtils.deviceManager.deleteDeviceInfo(activity.device.getMacAddress());
        activity.adapter.showDialog(true);
        BluetoothManager manager = (BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE);
        Set<BluetoothDevice> bondedDevices = manager.getAdapter().getBondedDevices();
        // A null set skips bond removal; the later steps still run.
        if(bondedDevices != null) {
            for(BluetoothDevice device: bondedDevices) {
                // Matched by name, ignoring case, so every bonded device with this name is
                // unbonded, not only the one whose record was deleted. A failed reflective call is
                // only logged, and the loop goes on.
                if("MelriDor_110i".equalsIgnoreCase(device.getName())) {
                    // removeBond is a hidden API, so it is called via reflection
                    try {
                        device.getClass().getMethod("removeBond", null).invoke(device, null);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // commit writes the blank macAddress synchronously before the link is disconnected and the
        // cloud sync starts.
        activity.getSharedPreferences("Seletc_110i_Setting", Activity.MODE_MULTI_PROCESS).edit().putString("macAddress", "")
                .commit();
        NotificationListenerForRUN.disconnect110i();
        RunUtils.startCloudSync(activity, activity.dataListener);
    }
}
