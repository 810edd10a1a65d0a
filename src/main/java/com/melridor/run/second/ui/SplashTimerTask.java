/*
 * Runs when the splash timer fires, on the Timer's background thread, and routes the user. With
 * local data it starts a cloud sync if there is no member profile, and otherwise opens
 * MyActivitiesActivity and finishes the splash. Without local data it resets the tables, clears
 * the account and goes to login.
 */
package com.melridor.run.second.ui;

import android.content.Intent;

import com.melridor.run.second.cloud.login.AccountManager2;
import com.melridor.run.second.util.RunUtils;

import java.util.TimerTask;

class SplashTimerTask extends TimerTask {
    final SplashActivity activity;

    SplashTimerTask(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.hasLocalData) {
            // With a stored account but no local profile, a cloud sync runs before any screen is opened.
            if (RunUtils.deviceManager.countMemberProfiles() == 0) {
                RunUtils.startCloudSync(activity,
                                        activity.listener);
            } else {
                RunUtils.hasLoginCredentials(activity);
                Intent intent = new Intent(activity, MyActivitiesActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        } else {
            // The tables are reset and the account cleared before goToLogin, so the login screen
            // starts from an empty local state.
            RunUtils.deviceManager.resetAllTables(true);

            new AccountManager2().clearAccount(activity);

            activity.goToLogin();
        }
    }
}
