/*
 * Service binding callback for the care-watch detail screen. On connection it stores the sync
 * service's binder in the activity's syncTask field, where later calls use it.
 */
package com.melridor.run.second.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.melridor.run.second.ble.sync.RunSyncServiceForCareWatch;

class CareWatchServiceConnection implements ServiceConnection {
    final DeviceCareWatchDetailActivity activity;

    CareWatchServiceConnection(DeviceCareWatchDetailActivity devicecarewatchdetailactivity) {
        super();
        this.activity = devicecarewatchdetailactivity;
        return;
    }

    @Override
    public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // The cast throws ClassCastException if the service returns another binder type.
        // Disconnection does nothing, so the stored binder stays in place.
        this.activity.syncTask = (RunSyncServiceForCareWatch.SyncBinder) ibinder;
    }

    @Override
    public void onServiceDisconnected(ComponentName componentname) {
    }
}
