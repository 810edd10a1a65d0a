/*
 * Posted to show a plain message dialog on the login screen with no cancel listener. Nothing is
 * shown once the activity is finishing.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;

class ShowMessageRunnable implements Runnable {
    private final String message;
    final LoginActivity activity;

    ShowMessageRunnable(LoginActivity activity, String m) {
        this.activity = activity;
        this.message = m;
    }

    @Override
    public void run() {
        if (!activity.isFinishing()) {
            new AlertDialog.Builder(activity).setMessage(message)
                    .setOnCancelListener(null).show();
        }
    }
}
