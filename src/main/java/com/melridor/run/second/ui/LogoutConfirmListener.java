/*
 * Sign-out button of the failed-login dialog from SplashLoginListener. It resets all
 * device-manager tables with true, clears the stored cloud account and opens the login screen.
 * There is no null check here, so RunUtils.deviceManager must already be set.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;

import com.melridor.run.second.cloud.login.AccountManager2;
import com.melridor.run.second.util.RunUtils;

class LogoutConfirmListener implements DialogInterface.OnClickListener {
    final SplashLoginListener loginListener;

    LogoutConfirmListener(SplashLoginListener loginListener) {
        this.loginListener = loginListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RunUtils.deviceManager.resetAllTables(true);

        AccountManager2 cloudAccount =
                new AccountManager2();
        cloudAccount.clearAccount(loginListener.activity);

        loginListener.activity.goToLogin();
    }
}
