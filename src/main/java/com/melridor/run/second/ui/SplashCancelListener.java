/*
 * When a dialog using this listener is cancelled, the activity's onBackPressed runs as though back
 * were pressed on the screen.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;

class SplashCancelListener implements DialogInterface.OnCancelListener {
    final SplashActivity activity;

    SplashCancelListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.onBackPressed();
    }
}
