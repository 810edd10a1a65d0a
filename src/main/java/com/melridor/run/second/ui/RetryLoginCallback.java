/*
 * Receives the outcome of the email registration started after a failed credential login. Any
 * result, successful or not, dismisses the progress indicator and shows the same message dialog;
 * an error shows the connection error instead.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;

import com.melridor.run.second.R;
import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;

class RetryLoginCallback implements LoginCallback {
    final LoginWithCredentialsCallback parent;

    RetryLoginCallback(LoginWithCredentialsCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(boolean success) {
        parent.activity.progressHelper.dismiss();
        new AlertDialog.Builder(parent.activity).setMessage(R.string.STRING_M0_22_MSG05).show();
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        parent.activity.showConnectionError();
    }
}
