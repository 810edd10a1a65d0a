/*
 * Dialog button that opens MyActivitiesActivity and finishes the detail screen, so pressing back
 * from the list does not return to it.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class MyActivitiesClickListener implements DialogInterface.OnClickListener {
    final Device110iDetailActivity activity;

    MyActivitiesClickListener(Device110iDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.startActivity(new Intent(this.activity, MyActivitiesActivity.class));
        this.activity.finish();
    }
}
