/*
 * Login callback that moves on to the cloud connection on any result, ignoring the success flag,
 * and shows the connection error on failure.
 */
package com.melridor.run.second.ui;

import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;

class SignInResultCallback implements LoginCallback {
    final LoginActivity activity;

    SignInResultCallback(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean success) {
        activity.connectCloud();
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        activity.showConnectionError();
    }
}
