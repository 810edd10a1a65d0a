/*
 * Handles the dialog's negative button. It stores showAgain=false in the private AppDetection
 * preferences, then resumes the splash flow and dismisses the dialog.
 */
package com.melridor.run.second.ui;

import android.content.Context;
import android.content.DialogInterface;

class AppDetectionDismissListener implements DialogInterface.OnClickListener {
    final AppDetectionDialogRunnable2 dialogRunnable;

    AppDetectionDismissListener(AppDetectionDialogRunnable2 dialogRunnable) {
        this.dialogRunnable = dialogRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // commit writes synchronously, so the flag is stored before the splash timer is scheduled.
        dialogRunnable.activity.getSharedPreferences("AppDetection",
                                   Context.MODE_PRIVATE)
                .edit()
                .putBoolean("showAgain", false)
                .commit();
        dialogRunnable.activity.scheduleSplashTimer();

        dialog.dismiss();
    }
}
