/*
 * Handles the outcome of the registration started by ZhrCredentialsCallback. Any result,
 * successful or not, shows the register-success dialog; an error shows the no-network message.
 */
package com.melridor.run.second.ui;

import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;

class ZhrRetryCallback implements LoginCallback {
    final ZhrCredentialsCallback parent;

    ZhrRetryCallback(ZhrCredentialsCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(boolean success) {
        parent.activity.showRegisterSuccessDialog();
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        parent.activity.showNoNetworkMessage();
    }
}
