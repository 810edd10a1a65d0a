/*
 * Button handler in the ephemeris upload dialog that calls disableEphemerisSync on the activity's
 * bound sync service.
 */
package com.melridor.run.second.ui;

import android.view.View;

class EpoRetryClickListener implements View.OnClickListener {
    final SyncStatusHandler handler;

    EpoRetryClickListener(SyncStatusHandler syncstatushandler) {
        super();
        this.handler = syncstatushandler;
        return;
    }

    @Override
    public void onClick(View view) {
        // syncTask must already be bound when the button is clicked.
        this.handler.activity.syncTask.disableEphemerisSync();
    }
}
