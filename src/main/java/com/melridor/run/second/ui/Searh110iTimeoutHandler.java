/*
 * Handler for the 110i search that treats every message as a back click on the activity, whatever
 * its what or payload.
 */
package com.melridor.run.second.ui;

import android.os.Handler;
import android.os.Message;

class Searh110iTimeoutHandler extends Handler {
    final Searh110iDeviceActivity activity;

    Searh110iTimeoutHandler(Searh110iDeviceActivity sda) {
        this.activity = sda;
    }

    public void handleMessage(Message msg) {
        activity.onBackClicked(null);
    }
}
