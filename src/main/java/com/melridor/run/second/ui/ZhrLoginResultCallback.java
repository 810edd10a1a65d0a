/*
 * Login callback for LoginActivityForZhrCN that connects to the cloud on any result, whatever the
 * success flag, and shows the no-network message on failure.
 */
package com.melridor.run.second.ui;

import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;

class ZhrLoginResultCallback implements LoginCallback {
    final LoginActivityForZhrCN activity;

    ZhrLoginResultCallback(LoginActivityForZhrCN activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean success) {
        activity.connectCloud();
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        activity.showNoNetworkMessage();
    }
}
