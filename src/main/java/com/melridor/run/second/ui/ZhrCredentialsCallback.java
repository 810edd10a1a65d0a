/*
 * Handles a username and password login on LoginActivityForZhrCN. A result reporting failure shows
 * the register-success dialog, and success connects to the cloud. An error instead registers the
 * email with the same credentials and hands the outcome to ZhrRetryCallback.
 */
package com.melridor.run.second.ui;

import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;
import com.melridor.run.second.auth.account.SocialLoginManager;

class ZhrCredentialsCallback implements LoginCallback {
    private final String username;
    private final String password;
    final LoginActivityForZhrCN activity;

    ZhrCredentialsCallback(LoginActivityForZhrCN activity, String username, String password) {
        this.activity = activity;
        this.username = username;
        this.password = password;
    }

    @Override
    public void onResult(boolean success) {
        if (!success) {
            activity.showRegisterSuccessDialog();
        } else {
            activity.connectCloud();
        }
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        SocialLoginManager m = new SocialLoginManager();
        // The password also serves as its own confirmation.
        m.registerEmail(activity, username, password, password,
                new ZhrRetryCallback(this));
    }
}
