/*
 * Follows Bluetooth bond broadcasts while a watch is being paired and drives the search activity.
 * Every bond-state change refreshes its timestamp and cancels a pending timeout. Bonding or a
 * pairing request stores the device and re-arms the timeout. A bonded or none state ends the scan.
 */
package com.melridor.run.second.ui;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

class CareWatchBondReceiver extends BroadcastReceiver {
	
	final SearhCareWatchDeviceActivity activity;
	
	CareWatchBondReceiver(final SearhCareWatchDeviceActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent p2) {
		String action = p2.getAction();
		if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
			// lastTime lets the timeout task tell a stale run from a current one.
			activity.lastTime = System.currentTimeMillis();
			activity.timeoutHandler.removeCallbacks(activity.timeoutTask);
			// The -1 default matches no case, so a missing extra changes nothing further.
			final int state = p2.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
			switch (state) {
				case BluetoothDevice.BOND_BONDING:
					if (Build.VERSION.SDK_INT == 18) { // android 4.3
						activity.pendingDevice = p2.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						activity.timeoutHandler.postDelayed(activity.timeoutTask, activity.timeout);
					}
					break;
				case BluetoothDevice.BOND_BONDED:
					activity.completeScan(true);
					break;
				case BluetoothDevice.BOND_NONE:
					SearhCareWatchDeviceActivity.deviceAddress = "";
					activity.completeScan(false);
					break;
			}
		} else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
			// On API 18 the device is captured at BOND_BONDING instead, so here only API 19 and up
			// arm the timeout.
			if (Build.VERSION.SDK_INT < 19) {
				return;
			}
			activity.pendingDevice = p2.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			activity.timeoutHandler.postDelayed(activity.timeoutTask, activity.timeout);
		}
	}
	
}
