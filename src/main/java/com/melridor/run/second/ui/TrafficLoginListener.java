/*
 * Handles the login result on the traffic detail screen. With stored credentials it prepares the
 * shared cloud session and sends a request about the shown activity, whose reply goes to
 * cloudHandler. Without credentials, and on failure, it calls refreshView(true, false). The
 * isSuccessful argument is not read; only hasLoginCredentials decides the path.
 */
package com.melridor.run.second.ui;

import android.content.Context;

import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

class TrafficLoginListener implements LoginCallback {
    final TrafficDetailActivity activity;

    TrafficLoginListener(TrafficDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean isSuccessful) {
        if (RunUtils.hasLoginCredentials(activity)) {
            // The global session is created once, and its cookie is refreshed from the AuthToken
            // in CurrentAccount, or empty if none is stored, before any request is sent.
            if (GlobalState.sessionInfo == null)
                GlobalState.sessionInfo = new CloudConnection(activity);
            GlobalState.sessionInfo.setCookie(activity
                    .getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE)
                    .getString("AuthToken", ""));

            GlobalState.userInfo = new CloudApi(activity.cloudHandler);
            // Activities that need syncing fetch the summary first; otherwise the comments are loaded.
            if (activity.activity.isSyncRequired())
                GlobalState.userInfo.requestActivity(activity.activity.getActivityId());
            else
                GlobalState.userInfo.leaveActivity(activity.activity.getActivityId());
        } else {
            activity.refreshView(true, false);
        }
    }

    @Override
    public void onFailure(int responseCode, String responseMessage) {
        // refreshView is reached through runOnUiThread, so it runs on the UI thread.
        activity.runOnUiThread(new TrafficRetryRunnable(this));
    }
}
