/*
 * Runs the splash activity's back-press handling. ExitConfirmListener posts it to the UI thread
 * and reaches the activity through its SplashLoginListener.
 */
package com.melridor.run.second.ui;

class BackPressRunnable implements Runnable {
    final ExitConfirmListener exitListener;

    BackPressRunnable(ExitConfirmListener exitListener) {
        this.exitListener = exitListener;
    }

    @Override
    public void run() {
        exitListener.loginListener.activity.onBackPressed();
    }
}
