/*
 * Help button handler for the sync-failure alert built by SyncStatusHandler. It opens
 * DirectionActivity from the 820i detail screen that the handler holds.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class HelpClickListener2 implements DialogInterface.OnClickListener {
    final SyncStatusHandler handler;

    HelpClickListener2(SyncStatusHandler syncstatushandler) {
        super();
        this.handler = syncstatushandler;
        return;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        this.handler.activity.startActivity(new Intent(this.handler.activity, DirectionActivity.class));
    }
}
