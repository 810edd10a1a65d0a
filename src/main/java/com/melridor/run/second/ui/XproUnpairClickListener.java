/*
 * Unpairs the X-PRO after the user confirms. The device command is set to deleteDevice, and the
 * device's stored info is deleted by MAC address before the status dialog appears. Every bonded
 * Bluetooth device named "MelriDor_X-PRO" is unbonded, the saved macAddress is cleared, and the
 * notification listener drops the watch. A cloud sync with the activity's syncListener starts
 * last, after all local state is gone.
 */
package com.melridor.run.second.ui;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;

import com.melridor.run.second.notification.NotificationListenerForRUN;
import com.melridor.run.second.util.RunUtils;

import java.util.Set;

/** Dialog listener to continue with quitting pairing with XPRO. */
class XproUnpairClickListener implements DialogInterface.OnClickListener {

	final DeviceXPRODetailActivity activity;

	XproUnpairClickListener(DeviceXPRODetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// syncState is set before the cloud sync at the end starts.
		activity.syncState = RunUtils.DeviceCommand.deleteDevice;
		RunUtils.deviceManager.deleteDeviceInfo(activity.watchDevice.getMacAddress());
		activity.statusCallback.showDialog(true);
		Set<BluetoothDevice> pairedDevices = ((BluetoothManager) activity
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
				.getBondedDevices();
		// getBondedDevices can return null on error, and then the unbonding is skipped.
		if (pairedDevices != null) {
			for (BluetoothDevice bd : pairedDevices) {
				// Putting the constant first makes devices with a null name simply not match.
				if ("MelriDor_X-PRO".equalsIgnoreCase(bd.getName())) {
					try {
						// removeBond is hidden from the public API
						bd.getClass().getMethod("removeBond").invoke(bd);
					} catch (Exception e) {
						// A failed unbond is only logged, and the loop goes on with the remaining
						// devices.
						e.printStackTrace();
					}
				}
			}
		}
		// An empty macAddress leaves no X-PRO selected in these settings.
		activity
				.getSharedPreferences(
						"Seletc_XPRO_Setting",
						DeviceXPRODetailActivity.MODE_MULTI_PROCESS)
				.edit().putString(
						"macAddress", "").commit();
		NotificationListenerForRUN.disconnectXpro();
		RunUtils.startCloudSync(activity,
				activity.syncListener);
	}

}
