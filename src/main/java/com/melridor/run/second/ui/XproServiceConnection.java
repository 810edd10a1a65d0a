package com.melridor.run.second.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.melridor.run.second.ble.sync.RunSyncServiceForXPRO;

/**
 * Hands the binder of the Run sync service for X-PRO to
 * {@code DeviceXPRODetailActivity} upon successful connection.
 */
class XproServiceConnection implements ServiceConnection {

	final DeviceXPRODetailActivity activity;

	XproServiceConnection(DeviceXPRODetailActivity activity) {
		this.activity = activity;
	}

	/**
	 * The stale binder is left in syncOperation and is not cleared on disconnect.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		// unexpected service disconnection
	}

	@Override
	public void onServiceConnected(ComponentName name,
			IBinder service) {
		// The binder is cast directly, so this connection must only be used with the X-PRO sync
		// service.
		activity.syncOperation = (RunSyncServiceForXPRO.SyncOperation) service;
	}
}
