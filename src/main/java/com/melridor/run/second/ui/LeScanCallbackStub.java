/*
 * Scan callback for the engineer-mode screen; it ignores every result, so the scan it is
 * registered with handles no devices here.
 */
package com.melridor.run.second.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class LeScanCallbackStub implements BluetoothAdapter.LeScanCallback {

  final Device790DetailActivityEngineerMode activity;

  LeScanCallbackStub(Device790DetailActivityEngineerMode activity) {
    this.activity = activity;
  }

  @Override
  public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
  }

}
