/*
 * Dialog button handler that opens the CareWatch search screen with the CareWatch name as its
 * deviceName extra, then finishes the selection screen so back does not return to it.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.melridor.run.second.R;

class SelectCareWatchOpenListener implements DialogInterface.OnClickListener {

    final SelectNewDeviceActivity activity;

    SelectCareWatchOpenListener(SelectNewDeviceActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface arg0, int arg1) {
        Intent searhIntent = new Intent(activity, SearhCareWatchDeviceActivity.class)
                .putExtra("deviceName", activity.getString(R.string.STRING_M3_1_CareWatch));
        activity.startActivity(searhIntent);
        activity.finish();
    }
}
