/*
 * Login callback that moves on to the cloud connection whenever a result arrives, whatever its
 * success flag, and shows the connection error on failure.
 */
package com.melridor.run.second.ui;

import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;

class LoginResultCallback implements LoginCallback {
    final LoginActivity activity;

    LoginResultCallback(LoginActivity activity) {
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
