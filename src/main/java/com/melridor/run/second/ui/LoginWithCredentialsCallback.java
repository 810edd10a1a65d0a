/*
 * Handles a username and password login. A result reporting failure dismisses progress and shows a
 * message, and success connects to the cloud. An error instead starts email registration with the
 * same credentials, and RetryLoginCallback handles its outcome.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;

import com.melridor.run.second.R;
import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;
import com.melridor.run.second.auth.account.SocialLoginManager;

class LoginWithCredentialsCallback implements LoginCallback {
    private final String username;
    private final String password;
    final LoginActivity activity;

    LoginWithCredentialsCallback(LoginActivity activity, String username, String password) {
        this.activity = activity;
        this.username = username;
        this.password = password;
    }

    @Override
    public void onResult(boolean success) {
        if (!success) {
            activity.progressHelper.dismiss();
            new AlertDialog.Builder(activity).setMessage(R.string.STRING_M0_22_MSG05).show();
        } else {
            activity.connectCloud();
        }
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        SocialLoginManager m = new SocialLoginManager();
        // The password is passed twice, as both password and confirmation.
        m.registerEmail(activity, username, password, password,
                new RetryLoginCallback(this));
    }
}
