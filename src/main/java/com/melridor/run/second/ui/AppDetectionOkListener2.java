/*
 * Handles the dialog's positive button: it resumes the splash flow with scheduleSplashTimer and
 * dismisses the dialog, leaving the AppDetection preferences unchanged.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;

class AppDetectionOkListener2 implements DialogInterface.OnClickListener {
    final AppDetectionDialogRunnable2 dialogRunnable;

    AppDetectionOkListener2(AppDetectionDialogRunnable2 dialogRunnable) {
        this.dialogRunnable = dialogRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialogRunnable.activity.scheduleSplashTimer();
        dialog.dismiss();
    }
}
