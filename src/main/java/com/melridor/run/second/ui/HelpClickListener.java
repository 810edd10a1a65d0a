/*
 * Need-help button of the sync failure alert built by SyncStatusListener. It opens
 * DirectionActivity from the detail screen that listener belongs to.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class HelpClickListener implements DialogInterface.OnClickListener {
    final SyncStatusListener callback;

    HelpClickListener(SyncStatusListener callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.callback.activity.startActivity(new Intent(this.callback.activity, DirectionActivity.class));
    }
}
