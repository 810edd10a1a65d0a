/*
 * Handler that calls the selection screen's back action for every message it receives, ignoring
 * the message contents.
 */
package com.melridor.run.second.ui;

import android.os.Handler;
import android.os.Message;

class SelectBackHandler extends Handler {

    final SelectNewDeviceActivity activity;

    SelectBackHandler(SelectNewDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        activity.onBackClicked(null);
    }
}
