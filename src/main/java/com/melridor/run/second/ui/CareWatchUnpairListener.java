/*
 * Confirm handler for removing the care watch. It marks the pending command as a device delete,
 * drops the saved device record and shows the busy dialog. It then unbonds matching Bluetooth
 * devices, blanks the stored MAC address, disconnects the notification link and starts a cloud
 * sync that reports to the activity's sync callback.
 */
package com.melridor.run.second.ui;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;

import com.melridor.run.second.notification.NotificationListenerForRUN;
import com.melridor.run.second.util.RunUtils;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;

class CareWatchUnpairListener implements DialogInterface.OnClickListener {
    final DeviceCareWatchDetailActivity activity;

    CareWatchUnpairListener(DeviceCareWatchDetailActivity devicecarewatchdetailactivity) {
        super();
        this.activity = devicecarewatchdetailactivity;
        return;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        activity.pendingAction = RunUtils.DeviceCommand.deleteDevice;
        RunUtils.deviceManager.deleteDeviceInfo(activity.selectedDevice.getMacAddress());
        this.activity.deviceHelper.showDialog(true);
        // Every bonded device whose name equals the care-watch name, ignoring case, is unbonded. A
        // null bonded set skips this step entirely.
        Set set = ((BluetoothManager) activity.getSystemService("bluetooth")).getAdapter().getBondedDevices();
        if (set != null) {
            Iterator iterator = set.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                BluetoothDevice bluetoothdevice = (BluetoothDevice) iterator.next();
                if ("MelriDor_CARE_WATCH".equalsIgnoreCase(bluetoothdevice.getName())) {
                    // removeBond is hidden from the public BluetoothDevice API
                    try {
                        Method method = bluetoothdevice.getClass().getMethod("removeBond", null);
                        method.invoke(bluetoothdevice, null);
                    } catch (Exception exception) {
                        // A failed reflective call is only logged, and the loop moves on to the
                        // next bonded device.
                        exception.printStackTrace();
                    }
                }
            } while (true);
        }
        // Mode 4 is MODE_MULTI_PROCESS. Writing an empty string leaves the macAddress key present
        // but blank rather than removing it.
        activity.getSharedPreferences("Seletc_CareWatch_Setting", 4).edit().putString("macAddress", "").commit();
        NotificationListenerForRUN.disconnectCareWatch();
        RunUtils.startCloudSync(activity, activity.syncCallback);
    }
}
