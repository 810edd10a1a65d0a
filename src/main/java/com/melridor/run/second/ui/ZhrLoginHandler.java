/*
 * Handles the cloud login result on LoginActivityForZhrCN. Success needs arg1 10001, what 20011
 * and a non-null JSON object; it then resets lastUpdateTime, clears RunUtils.userSettings, opens
 * the profile screen marked as coming from login and finishes this screen. A missing
 * runMemberProfile shows the register-success dialog, and every failure path shows the no-network
 * message.
 */
package com.melridor.run.second.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.melridor.run.second.R;
import com.melridor.run.second.cloud.login.AccountManager2;
import com.melridor.run.second.util.RunUtils;

import org.json.JSONObject;

class ZhrLoginHandler extends Handler {
    final LoginActivityForZhrCN activity;

    ZhrLoginHandler(LoginActivityForZhrCN activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(final Message msg) {
        // Only the non-null 20011 path turns this off.
        boolean isShowError = true;

        if (msg.arg1 == 10001) {
            switch (msg.what) {
                case 20011: {
                    JSONObject resultJson = (JSONObject) msg.obj;
                    if (resultJson != null) {

                        isShowError = false;
                        // Progress is dismissed before any branch, so no later path has to dismiss
                        // it.
                        activity.progressHelper.dismiss();

                        AccountManager2 accountManager = new AccountManager2();
                        // Accounts that pass this check must carry runMemberProfile; others go
                        // straight to the profile screen.
                        if (accountManager.isMelridorAccount(activity)) {
                            if (resultJson.optJSONObject("runMemberProfile") != null) {

                                SharedPreferences settings = activity
                                        .getSharedPreferences(
                                                "Cloud_API",
                                                Context.MODE_MULTI_PROCESS);
                                SharedPreferences.Editor editor = settings
                                        .edit();
                                // Empties the stored lastUpdateTime before the login screen is
                                // left.
                                editor.putString("lastUpdateTime", "").commit();
                                RunUtils.userSettings = null;

                                activity.startActivity(new Intent(activity,
                                        ProfileActivity.class).putExtra(
                                        activity.getString(R.string.intent_key_from),
                                        activity.getString(R.string.intent_key_login)));
                                activity.finish();

                            } else {
                                // Without the profile object the user stays on this screen and
                                // sees the register-success dialog instead.
                                activity.showRegisterSuccessDialog();
                            }
                        } else {
                            SharedPreferences settings = activity
                                    .getSharedPreferences(
                                            "Cloud_API",
                                            Context.MODE_MULTI_PROCESS);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("lastUpdateTime", "").commit();
                            RunUtils.userSettings = null;

                            activity.startActivity(new Intent(activity,
                                    ProfileActivity.class).putExtra(
                                    activity.getString(R.string.intent_key_from),
                                    activity.getString(R.string.intent_key_login)));
                            activity.finish();
                        }
                        break;
                    }
                    // Reached only when the 20011 result is null.
                    activity.showNoNetworkMessage();
                    break;
                }
            }
        }

        // Also covers other arg1 values and other what codes.
        if (isShowError) {
            activity.showNoNetworkMessage();
        }
    }
}
