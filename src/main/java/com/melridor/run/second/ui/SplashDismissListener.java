/*
 * Dialog button that continues the splash flow by calling checkAppDetection, then dismisses the
 * dialog.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;

class SplashDismissListener implements DialogInterface.OnClickListener {
    final SplashActivity activity;

    SplashDismissListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.checkAppDetection();
        dialog.dismiss();
    }
}
