/*
 * Reacts to the cloud login result posted to the login screen. Only arg1 10001 with what 20011 and
 * a non-null JSON result counts as success; every other message ends in showConnectionError. On
 * success it resets the stored lastUpdateTime and clears the cached user settings, then opens the
 * profile screen and finishes the login screen.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.melridor.run.second.R;
import com.melridor.run.second.cloud.login.AccountManager2;
import com.melridor.run.second.util.RunUtils;

import org.json.JSONObject;

class LoginHandler extends Handler {
    final LoginActivity activity;

    LoginHandler(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(final Message msg) {
        // Stays true on every path except a non-null 20011 result, so unknown messages also show
        // the connection error.
        boolean isShowError = true;

        if (msg.arg1 == 10001) {
            switch (msg.what) {
                case 20011:
                    JSONObject resultJson = (JSONObject) msg.obj;
                    if (resultJson != null) {
                        // The progress indicator is dismissed as soon as a result arrives, before
                        // the account check.
                        activity.progressHelper.dismiss();
                        isShowError = false;
                        AccountManager2 accountManager = new AccountManager2();
                        // Accounts that pass this check need the runMemberProfile object; all
                        // others proceed without it.
                        if (accountManager.isMelridorAccount(activity)) {
                            // A MelriDor account must come back with runMemberProfile to go on.
                            // Without it only a message dialog is shown and the user stays on the
                            // login screen.
                            if (resultJson.optJSONObject("runMemberProfile") != null) {
                                SharedPreferences settings = activity.getSharedPreferences(
                                        "Cloud_API",
                                        Context.MODE_MULTI_PROCESS);
                                SharedPreferences.Editor editor = settings.edit();
                                // Empties lastUpdateTime in the shared "Cloud_API" preferences,
                                // the same key the activity list handler writes.
                                editor.putString("lastUpdateTime", "").commit();
                                // Clears the static user settings held in RunUtils before the next
                                // screen opens.
                                RunUtils.userSettings = null;

                                // The from extra tells the profile screen that it was opened from
                                // login.
                                activity.startActivity(new Intent(activity,
                                        ProfileActivity.class).putExtra(activity
                                                .getString(R.string.intent_key_from),
                                        activity.getString(R.string.intent_key_login)));
                                // finish removes the login screen from the back stack, so pressing
                                // back does not return to it.
                                activity.finish();
                            } else {
                                // no run member profile in the response
                                activity.progressHelper.dismiss();

                                new AlertDialog.Builder(activity).setMessage(
                                        R.string.STRING_M0_22_MSG05).show();
                            }
                        } else {
                            // Same reset and navigation as the branch above, but runMemberProfile
                            // is not required.
                            SharedPreferences settings = activity.getSharedPreferences(
                                    "Cloud_API",
                                    Context.MODE_MULTI_PROCESS);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("lastUpdateTime", "").commit();
                            RunUtils.userSettings = null;

                            activity.startActivity(new Intent(activity, ProfileActivity.class)
                                    .putExtra(activity.getString(R.string.intent_key_from),
                                            activity.getString(R.string.intent_key_login)));
                            activity.finish();
                        }
                        break;
                    }
                    // Reached only when the 20011 result is null.
                    activity.showConnectionError();
                    break;
            }
        }

        // Covers arg1 values other than 10001, other what codes and a null result.
        if (isShowError) {
            activity.showConnectionError();
        }
    }

}
