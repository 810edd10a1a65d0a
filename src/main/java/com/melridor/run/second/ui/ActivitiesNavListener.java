/*
 * Dialog button handler for the 820i detail screen. Whichever button it is attached to, it opens
 * the activities list and then finishes the detail screen, so Back does not return to that screen.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class ActivitiesNavListener implements DialogInterface.OnClickListener {
    final Device820iDetailActivity activity;

    ActivitiesNavListener(Device820iDetailActivity device820idetailactivity) {
        super();
        this.activity = device820idetailactivity;
        return;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        this.activity.startActivity(new Intent(this.activity, MyActivitiesActivity.class));
        this.activity.finish();
    }
}
