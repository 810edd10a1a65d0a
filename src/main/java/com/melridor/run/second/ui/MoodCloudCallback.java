/*
 * Continues a mood save after a login attempt. With stored credentials, it reuses or creates the
 * shared CloudConnection, sets its cookie from the saved auth token, and submits the mood record
 * through a new CloudApi that replies to the activity's handler. Without credentials, or when
 * login fails, the save error is shown.
 */
package com.melridor.run.second.ui;

import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

class MoodCloudCallback implements LoginCallback {

    final SetMoodActivity activity;

    MoodCloudCallback(SetMoodActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean result) {
        // The boolean result is not read; only the stored credentials choose the branch.
        if (RunUtils.hasLoginCredentials(activity)) {
            if (GlobalState.sessionInfo == null) {
                GlobalState.sessionInfo = new CloudConnection(activity);
            }
            GlobalState.sessionInfo.setCookie(activity.getSharedPreferences("CurrentAccount", 0)
                    .getString("AuthToken", ""));
            GlobalState.userInfo = new CloudApi(activity.handler);
            GlobalState.userInfo.submitWeightData(RunUtils.getAccountGid(activity), activity.moodRecord.toInputDataJson());
        } else {
            activity.showSaveError();
        }
    }

    @Override
    public void onFailure(int code, String msg) {
        activity.runOnUiThread(new MoodCloudCallbackRunnable(this));
    }

};
