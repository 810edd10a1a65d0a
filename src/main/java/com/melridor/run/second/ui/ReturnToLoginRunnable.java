/*
 * Shows the splash activity's sign-out dialog. SplashLoginListener posts it to the UI thread from
 * onFailure.
 */
package com.melridor.run.second.ui;

class ReturnToLoginRunnable implements Runnable {
    final SplashLoginListener loginListener;

    ReturnToLoginRunnable(SplashLoginListener loginListener) {
        this.loginListener = loginListener;
    }

    @Override
    public void run() {
        loginListener.activity.showSignOutDialog();
    }
}
