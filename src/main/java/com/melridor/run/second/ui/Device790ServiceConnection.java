/*
 * Hands the bound 790 sync service's binder to the activity as syncController once the connection
 * is established.
 */
package com.melridor.run.second.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.melridor.run.second.ble.sync.RunSyncServiceFor790;

class Device790ServiceConnection implements ServiceConnection {
	final Device790DetailActivity activity;

	Device790ServiceConnection(Device790DetailActivity activity) {
		this.activity = activity;
	}

	/**
	 * Nothing is cleared on disconnect, so syncController keeps the last binder.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.syncController = (RunSyncServiceFor790.SyncBinder) service;
	}
}
