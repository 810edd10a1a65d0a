/*
 * Stops the engineer-mode scan, then connects to the first stored device record of the watch
 * product line. It deletes any further records of that line by MAC address, so only one remains.
 * If no record is stored, it writes a log line instead of connecting.
 */
package com.melridor.run.second.ui;

import com.melridor.run.second.ble.gatt.Watch790Config;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.util.RunUtils;

class ScanStopConnectRunnable implements Runnable {

  final Device790DetailActivityEngineerMode activity;

  ScanStopConnectRunnable(Device790DetailActivityEngineerMode activity) {
    this.activity = activity;
  }

  @Override
  public void run() {

    activity.mBluetoothAdapter.stopLeScan(activity.scanCallback);
    // Removing the timeout post keeps it from firing after the scan has already been stopped here.
    activity.scanHandler.removeCallbacks(activity.scanTimeoutRunnable);

    DeviceInfo di = null;
    for (final DeviceInfo deviceInfo : RunUtils.deviceManager.getDeviceInfos()) {
      if (deviceInfo.getProductLine().equals("GoWatch790")) {
        if (di == null) {
          di = deviceInfo;
        } else {
          RunUtils.deviceManager.deleteDeviceInfo(deviceInfo.getMacAddress());
        }
      }
    }

    if (di != null) {
      activity.appendLog(true, "Connecting to GoWatch 790");
      Watch790Config.DEVICE_CONFIG.setDeviceAddress(di.getMacAddress());
      Watch790Config.DEVICE_CONFIG.connect(true, true);
    } else {
      activity.appendLog(true, "GoWatch 790 doesn`t exist in Database");
    }

  }
}
