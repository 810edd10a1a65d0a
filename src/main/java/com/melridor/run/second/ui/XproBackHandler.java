/*
 * Handler that calls the X-PRO search screen's back action for every message it receives, ignoring
 * its contents.
 */
package com.melridor.run.second.ui;

import android.os.Handler;
import android.os.Message;

class XproBackHandler extends Handler {

    final SearhXPRODeviceActivity activity;

    XproBackHandler(SearhXPRODeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        activity.onBackClicked(null);
    }
}
