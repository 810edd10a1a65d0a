/*
 * Keeps the 820i sync service's binder on the activity once the service connects. Disconnection
 * leaves syncTask as it was.
 */
package com.melridor.run.second.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.melridor.run.second.ble.sync.RunSyncServiceFor820i;

class Device820iServiceConnection implements ServiceConnection {
    final Device820iDetailActivity activity;

    Device820iServiceConnection(Device820iDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
    }

    @Override
    public void onServiceConnected(ComponentName componentName,
            IBinder binder_service) {
        // The cast expects the bound service to return a RunSyncServiceFor820i.SyncBinder, and any
        // other binder throws ClassCastException.
        activity.syncTask = ((RunSyncServiceFor820i.SyncBinder) binder_service);
    }
}
