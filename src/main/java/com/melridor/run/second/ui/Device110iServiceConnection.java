/*
 * Service connection that stores the bound sync binder in the detail activity's syncService field
 * once the service connects; disconnecting leaves that field as it is.
 */
package com.melridor.run.second.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.melridor.run.second.ble.sync.RunSyncServiceFor110i;

class Device110iServiceConnection
  implements ServiceConnection
{
  final Device110iDetailActivity activity;
  
  Device110iServiceConnection(Device110iDetailActivity parent)
  {
    this.activity = parent;
  }
  
  @Override
  public void onServiceDisconnected(ComponentName name) {}
  
  @Override
  public void onServiceConnected(ComponentName name, IBinder service)
  {
    // The cast throws ClassCastException for any other binder type.
    activity.syncService = ((RunSyncServiceFor110i.SyncBinder)service);
  }
}
