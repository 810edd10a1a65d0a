/*
 * Positive button of the failed-login dialog built in SplashLoginListener. It posts a
 * BackPressRunnable to the UI thread, so the splash activity handles a back press.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;

class ExitConfirmListener implements DialogInterface.OnClickListener {
    final SplashLoginListener loginListener;

    ExitConfirmListener(SplashLoginListener loginListener) {
        this.loginListener = loginListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        loginListener.activity.runOnUiThread(
                new BackPressRunnable(this));
    }
}
