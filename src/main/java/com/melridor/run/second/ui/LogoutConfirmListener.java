package com.melridor.run.second.ui;

import android.content.DialogInterface;

import com.melridor.run.second.cloud.account.AccountManager;
import com.melridor.run.second.util.RunUtils;

/**
 * Marks the device logged out and clears the stored account before returning to login, so login
 * starts from a blank account.
 */
class LogoutConfirmListener implements DialogInterface.OnClickListener {
    final SplashLoginListener loginListener;

    LogoutConfirmListener(SplashLoginListener loginListener) {
        this.loginListener = loginListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RunUtils.deviceManager.setLoggedOut(true);

        AccountManager cloudAccount =
                new AccountManager();
        cloudAccount.clearAccount(loginListener.activity);

        loginListener.activity.goToLogin();
    }
}
