/*
 * Stores the binder of the bound 110i Plus sync service in
 * Device110iPlusDetailActivity.syncService once the connection is made. The cast requires the
 * service to return a SyncBinder. A disconnect leaves the field unchanged.
 */
package com.melridor.run.second.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.melridor.run.second.ble.sync.RunSyncServiceFor110iPlus;

class RunSyncServiceConnection implements ServiceConnection {
    final Device110iPlusDetailActivity activity;

    RunSyncServiceConnection(Device110iPlusDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        this.activity.syncService = ((RunSyncServiceFor110iPlus.SyncBinder)binder);
    }
}
