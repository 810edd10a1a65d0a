/*
 * Confirm handler for deleting the 820i. It records a delete as the pending command, removes the
 * stored device info by MAC address, shows the busy dialog and starts a cloud sync that reports to
 * the activity's sync callback.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;

import com.melridor.run.second.util.RunUtils;

class DeleteDeviceListener implements DialogInterface.OnClickListener {
    final Device820iDetailActivity activity;

    DeleteDeviceListener(Device820iDetailActivity device820idetailactivity) {
        super();
        this.activity = device820idetailactivity;
        return;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        this.activity.pendingAction = RunUtils.DeviceCommand.deleteDevice;
        RunUtils.deviceManager.deleteDeviceInfo(this.activity.selectedDevice.getMacAddress());
        this.activity.deviceHelper.showDialog(true);
        RunUtils.startCloudSync(this.activity, this.activity.syncCallback);
    }
}
