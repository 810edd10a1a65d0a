/*
 * Dialog button handler that opens the 110i search screen with the 110i name as its deviceName
 * extra, then finishes the selection screen so back does not return to it.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.melridor.run.second.R;

class Select110iOpenListener implements DialogInterface.OnClickListener {

    final SelectNewDeviceActivity activity;

    Select110iOpenListener(SelectNewDeviceActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface arg0, int arg1) {
        Intent searhIntent = new Intent(activity, Searh110iDeviceActivity.class)
                .putExtra("deviceName", activity.getString(R.string.STRING_M3_1_110i));
        activity.startActivity(searhIntent);
        activity.finish();
    }
}
