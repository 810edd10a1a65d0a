/*
 * Dialog button handler that opens the 110i Plus search screen with the 110i Plus name as its
 * deviceName extra, then finishes the selection screen so back does not return to it.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.melridor.run.second.R;

class Select110iPlusOpenListener implements DialogInterface.OnClickListener {

    final SelectNewDeviceActivity activity;

    Select110iPlusOpenListener(SelectNewDeviceActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface arg0, int arg1) {
        Intent searhIntent = new Intent(activity, Searh110iPlusDeviceActivity.class)
                .putExtra("deviceName", activity.getString(R.string.STRING_M3_1_110iPlus));
        activity.startActivity(searhIntent);
        activity.finish();
    }
}
