/*
 * Confirms deletion of the paired 110iPlus. It removes the local device record, unbonds matching
 * Bluetooth devices, clears the saved MAC address, disconnects the notification link and starts a
 * cloud sync. Because pendingAction is deleteDevice, the login result then sends the
 * group-settings request in CloudRequestCallback.
 */
package com.melridor.run.second.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.melridor.run.second.notification.NotificationListenerForRUN;
import com.melridor.run.second.util.RunUtils;

import java.lang.reflect.Method;
import java.util.Set;

class DeleteDeviceDialogListener implements DialogInterface.OnClickListener {
	final Device110iPlusDetailActivity activity;

	DeleteDeviceDialogListener(Device110iPlusDetailActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Must be set before startCloudSync so that the login result picks the delete case.
		activity.pendingAction = RunUtils.DeviceCommand.deleteDevice;
		RunUtils.deviceManager.deleteDeviceInfo(activity.device.getMacAddress());

		activity.adapter.showDialog(true);

		BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

		Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
		if (bondedDevices != null) {
			// Every bonded device with this name, ignoring case, is unbonded; a reflection failure
			// is only printed and the loop continues.
			for(BluetoothDevice bondedDev:bondedDevices)
			if (bondedDev.getName().equalsIgnoreCase("MelriDor_110i_Plus")) {
				// removeBond is hidden API, so it is called by reflection
				try {
					Method m = bondedDev.getClass().getMethod("removeBond",(Class[]) null);
					m.invoke(bondedDev, (Object[]) null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		SharedPreferences prefs = activity.getSharedPreferences("Seletc_110i_Plus_Setting", Context.MODE_MULTI_PROCESS);
		prefs.edit().putString("macAddress", "").commit();

		NotificationListenerForRUN.disconnectPlus110i();
		
		// Comes last, so the cloud request follows the local cleanup.
		RunUtils.startCloudSync(activity, activity.dataListener);
	}
}
