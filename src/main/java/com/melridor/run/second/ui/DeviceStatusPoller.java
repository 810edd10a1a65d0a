/*
 * Self-rescheduling task for the device list screen. Every 2000 ms it compares the cached
 * connection states of four watch profiles with their live values. If any of them changed, it
 * rebuilds the device list once.
 */
package com.melridor.run.second.ui;

import com.melridor.run.second.ble.gatt.CareWatchConfig;
import com.melridor.run.second.ble.gatt.Watch110iConfig;
import com.melridor.run.second.ble.gatt.Watch110iPlusConfig;
import com.melridor.run.second.ble.gatt.XProConfig;

class DeviceStatusPoller implements Runnable {
    final DeviceActivity activity;

    DeviceStatusPoller(DeviceActivity deviceactivity) {
        super();
        this.activity = deviceactivity;
        return;
    }

    @Override
    public void run() {
        // Clearing queued copies first leaves exactly one pending run after the repost at the end.
        this.activity.handler.removeCallbacks(this.activity.refreshTask);
        boolean flag;
        // The flag collects changes from all four checks, so refreshDevices runs at most once per
        // tick. For example, two watches connecting at the same moment still cause only one
        // refresh.
        flag = false;
        if (this.activity.xproState != XProConfig.profile.isConnected()) {
            this.activity.xproState = XProConfig.profile.isConnected();
            flag = true;
        }
        if (this.activity.watch110iState != Watch110iConfig.DEVICE_CONFIG.isConnected()) {
            this.activity.watch110iState = Watch110iConfig.DEVICE_CONFIG.isConnected();
            flag = true;
        }
        if (this.activity.watch110iPlusState != Watch110iPlusConfig.DEVICE_CONFIG.isConnected()) {
            this.activity.watch110iPlusState = Watch110iPlusConfig.DEVICE_CONFIG.isConnected();
            flag = true;
        }
        if (this.activity.careWatchState != CareWatchConfig.profile.isConnected()) {
            this.activity.careWatchState = CareWatchConfig.profile.isConnected();
            flag = true;
        }
        if (flag) {
            this.activity.refreshDevices();
        }
        // The task reposts itself on every run, so polling continues until something else removes
        // refreshTask.
        this.activity.handler.postDelayed(this.activity.refreshTask, 2000L);
    }
}
