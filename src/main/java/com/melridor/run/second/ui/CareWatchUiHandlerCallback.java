/*
 * Handler that calls the search screen's back action for every message it receives, whatever its
 * what or arguments.
 */
package com.melridor.run.second.ui;

import android.os.Handler;
import android.os.Message;

class CareWatchUiHandlerCallback extends Handler {

    final SearhCareWatchDeviceActivity activity;

    CareWatchUiHandlerCallback(SearhCareWatchDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        activity.onBackClicked(null);
    }
}
