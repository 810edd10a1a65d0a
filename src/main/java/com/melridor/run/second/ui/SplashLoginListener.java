/*
 * Receives the login result on the splash screen and picks the next step. A failed login shows a
 * non-cancelable dialog whose buttons either sign out through LogoutConfirmListener or back out
 * through ExitConfirmListener. Success with stored credentials sets up the shared cloud session
 * and sends a leaveGroup request whose reply goes to the activity's uiHandler. Success without
 * credentials, and onFailure, both show the sign-out dialog.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.content.Context;

import com.melridor.run.second.R;
import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

class SplashLoginListener implements LoginCallback {
    final SplashActivity activity;

    SplashLoginListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean isSuccessful) {
        if (!isSuccessful) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(R.string.STRING_M0_22_MSG05)
                .setCancelable(false)
                .setNegativeButton(R.string.STRING_M9_SIGN_OUT,
                    new LogoutConfirmListener(this))
                .setPositiveButton(R.string.STRING_M1_2_SHARE_ACTIVITY_OK,
                    new ExitConfirmListener(this));

            builder.show();
        } else if (RunUtils.hasLoginCredentials(activity)) {
            // The table reset is passed false here, whereas the logout and clear-data paths pass
            // true.
            RunUtils.deviceManager.resetAllTables(false);
            // The global session is created once and then reused. Its cookie is refreshed from the
            // AuthToken in CurrentAccount, or set to an empty string if none is stored.
            if (GlobalState.sessionInfo == null)
                GlobalState.sessionInfo = new CloudConnection(activity);
            GlobalState.sessionInfo.setCookie(activity
                .getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE)
                .getString("AuthToken", ""));

            // Each successful login replaces GlobalState.userInfo with a new CloudApi, so replies
            // are sent to this activity's uiHandler.
            GlobalState.userInfo = new CloudApi(activity.uiHandler);
            GlobalState.userInfo.leaveGroup(
                    RunUtils.getAccountGid(activity));
        } else {
            activity.showSignOutDialog();
        }
    }

    @Override
    public void onFailure(int responseCode, String responseMessage) {
        // Posted with runOnUiThread because the sign-out dialog must be shown on the UI thread.
        activity.runOnUiThread(new ReturnToLoginRunnable(this));
    }
}
