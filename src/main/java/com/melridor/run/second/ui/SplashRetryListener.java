/*
 * Retry button for a splash dialog: it reruns the splash checks with recheck, then dismisses the
 * dialog.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;

class SplashRetryListener implements DialogInterface.OnClickListener {
    final SplashActivity activity;

    SplashRetryListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.recheck();
        dialog.dismiss();
    }
}
