/*
 * Dialog button handler that opens the X-PRO search screen with the X-PRO name as its deviceName
 * extra, then finishes the selection screen so back does not return to it.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.melridor.run.second.R;

class SelectXproOpenListener implements DialogInterface.OnClickListener {

    final SelectNewDeviceActivity activity;

    SelectXproOpenListener(SelectNewDeviceActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface arg0, int arg1) {
        Intent searhIntent = new Intent(activity, SearhXPRODeviceActivity.class)
                .putExtra("deviceName", activity.getString(R.string.STRING_M3_1_XPRO));
        activity.startActivity(searhIntent);
        activity.finish();
    }
}
