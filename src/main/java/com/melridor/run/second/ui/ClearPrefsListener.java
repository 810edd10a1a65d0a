/*
 * Clears the splash activity's exceptionPrefs with apply, which writes in the background. It then
 * reruns the splash checks with recheck and dismisses the dialog.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;

class ClearPrefsListener implements DialogInterface.OnClickListener {
    final SplashActivity activity;

    ClearPrefsListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.exceptionPrefs.edit().clear().apply();
        activity.recheck();
        dialog.dismiss();
    }
}
