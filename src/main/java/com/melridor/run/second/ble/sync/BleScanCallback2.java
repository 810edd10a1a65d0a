package com.melridor.run.second.ble.sync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Callback for Bluetooth LE device scanning results; the results are ignored.
 */
class BleScanCallback2 implements BluetoothAdapter.LeScanCallback {
  /**
   * The scan callback only has to exist for the scan API; devices found through it are not used.
   */
  final RunSyncServiceForCareWatch service;

  BleScanCallback2(RunSyncServiceForCareWatch runSyncServiceForCareWatch) {
    this.service = runSyncServiceForCareWatch;
  }

  @Override
  public void onLeScan(BluetoothDevice device, int i, byte[] bArr) {
  }
}
