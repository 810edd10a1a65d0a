/*
 * List click handler for the device screen. It reads the Type value from the clicked row's map in
 * deviceList and opens the detail activity that matches that type.
 */
package com.melridor.run.second.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

class DeviceItemClickListener implements AdapterView.OnItemClickListener {
    final DeviceActivity activity;

    DeviceItemClickListener(DeviceActivity deviceactivity) {
        super();
        this.activity = deviceactivity;
        return;
    }

    @Override
    public void onItemClick(AdapterView adapterview, View view, int i, long l) {
        // Position i indexes deviceList directly, so the adapter must show rows in the same order
        // as the list. A missing Type value makes the enum switch throw NullPointerException.
        switch ((DeviceActivity.DeviceType) ((HashMap) this.activity.deviceList.get(i)).get("Type")) {
            case GoWatch820i:
                this.activity.startActivity(new Intent(this.activity, Device820iDetailActivity.class));
                break;

            case GoWatchXPRO:
                this.activity.startActivity(new Intent(this.activity, DeviceXPRODetailActivity.class));
                break;

            case GoWatch110i:
                this.activity.startActivity(new Intent(this.activity, Device110iDetailActivity.class));
                break;

            case GoWatch110iPlus:
                this.activity.startActivity(new Intent(this.activity, Device110iPlusDetailActivity.class));
                break;

            case CareWatch:
                this.activity.startActivity(new Intent(this.activity, DeviceCareWatchDetailActivity.class));
                break;

            case GoWatch790:
                this.activity.startActivity(new Intent(this.activity, Device790DetailActivity.class));
                break;

            // Any type other than the six listed opens nothing.
            default:
                break;
        }
    }
}
