/*
 * Handles a tap in the device list. The row position picks the model stored on the activity. The
 * search then starts at once if a Bluetooth adapter exists and is on; otherwise, the system
 * enable-Bluetooth request is launched with request code 8193, so the activity can carry on from
 * its result.
 */
package com.melridor.run.second.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class SelectDeviceItemClickListener implements AdapterView.OnItemClickListener {

    final SelectNewDeviceActivity activity;

    SelectDeviceItemClickListener(SelectNewDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Row order must match this mapping: for example, tapping the third row (position 2)
        // selects the 110i.
        switch (position) {
            case 0:
                activity.selectedModel = SelectNewDeviceActivity.DeviceModel.GoWatch820i;
                break;
            case 1:
                activity.selectedModel = SelectNewDeviceActivity.DeviceModel.GoWatchXPRO;
                break;
            case 2:
                activity.selectedModel = SelectNewDeviceActivity.DeviceModel.GoWatch110i; // 110i
                break;
            case 3:
                activity.selectedModel = SelectNewDeviceActivity.DeviceModel.GoWatch110iPlus; // 110i+
                break;
            case 4:
                activity.selectedModel = SelectNewDeviceActivity.DeviceModel.CareWatch;
                break;
            case 5:
                activity.selectedModel = SelectNewDeviceActivity.DeviceModel.GoWatch790; // 790
                break;
            // Any other position leaves selectedModel as it was, and the Bluetooth check below
            // still runs.
            default:

                break;
        }
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = manager.getAdapter();
        // A null adapter means the device has no Bluetooth; that case also takes the
        // enable-request branch.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            activity.startDeviceSearch();
        } else {
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBTIntent, 8193);
        }
    }
}
