/*
 * Unpair confirmation handler; it sets the deletion state before anything else, so a cloud
 * callback that switches on state, as CloudSyncCallback2 does, sends the deletion request.
 */
package com.melridor.run.second.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;

import com.melridor.run.second.ble.gatt.Watch790Config;
import com.melridor.run.second.util.RunUtils;

import java.util.Set;

/**
 * Removes the paired watch locally, removes the system bond, disconnects the 790 and then runs a
 * cloud sync to delete the device there.
 */
class UnpairDeviceListener2 implements DialogInterface.OnClickListener {

  final Device790DetailActivity activity;

  UnpairDeviceListener2(Device790DetailActivity activity) {
    super();
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.state = RunUtils.DeviceCommand.deleteDevice;
    RunUtils.deviceManager.deleteDeviceInfo(activity.pairedDevice.getMacAddress());
    activity.listAdapter.showDialog(true);
    BluetoothAdapter localBluetoothAdapter =
        ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

    // Bonded devices are matched by name, ignoring case, so every bonded device with that name is
    // unbonded, not only the stored address.
    Set<BluetoothDevice> localSet = localBluetoothAdapter.getBondedDevices();
    if (localSet != null) {
      for (BluetoothDevice device : localSet) {
        if ("MelriDor_790".equalsIgnoreCase(device.getName())) {
          try {
            // removeBond is not part of the public BluetoothDevice API, so it is reached through
            // reflection; a failure is printed and the loop moves on to the next device.
            java.lang.reflect.Method removeBond =
                device.getClass().getMethod("removeBond", (Class[]) null);
            removeBond.invoke(device, (Object[]) null);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
    // Disconnecting and the cloud sync run even if unbonding failed.
    Watch790Config.DEVICE_CONFIG.disconnect2();
    RunUtils.startCloudSync(activity, activity.syncCallback);
  }
}
