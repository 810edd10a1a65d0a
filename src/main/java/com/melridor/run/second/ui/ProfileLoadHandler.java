/*
 * Handles a cloud reply on the splash screen. Only a message with arg1 10001 and what 20011 that
 * carries a non-null JSONObject opens ProfileActivity and finishes the splash. Every other message
 * shows the sign-out dialog. The JSON goes to ProfileActivity as the string extra
 * profile_from_cloud, together with the intent_key_from extra.
 */
package com.melridor.run.second.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.melridor.run.second.R;
import com.melridor.run.second.cloud.login.AccountManager2;
import com.melridor.run.second.util.RunUtils;

import org.json.JSONObject;

class ProfileLoadHandler extends Handler {
    final SplashActivity activity;

    ProfileLoadHandler(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Starts as failed, so any arg1, what or null payload other than the one handled case ends
        // in showSignOutDialog.
        boolean isFailed = true;
        if (msg.arg1 == 10001) {
            switch (msg.what) {
            case 20011:
                // opens the profile page with the member data received from the cloud
                Object data = msg.obj;
                // obj must be a JSONObject or null. A null payload keeps isFailed true.
                JSONObject result = (JSONObject) data;
                if (result != null) {
                    isFailed = false;
                    // The boolean this returns is ignored here.
                    RunUtils.hasLoginCredentials(activity);

                    String regMethod = "";
                    AccountManager2 cloudAccount =
                        new AccountManager2();
                    if (cloudAccount.isMelridorAccount(activity))
                        regMethod = activity.getString(R.string.intent_key_login);
                    else
                        regMethod = activity.getString(R.string.intent_key_login);

                    Intent intent_m2 =
                        new Intent(activity, ProfileActivity.class)
                            .putExtra(activity.getString(R.string.intent_key_from),
                                      regMethod)
                            .putExtra("profile_from_cloud", result.toString());
                    activity.startActivity(intent_m2);
                    // finish removes the splash, so going back from the profile screen does not
                    // return to it.
                    activity.finish();
                }
                break;
            }
        }

        if (isFailed)
            activity.showSignOutDialog();
    }
}
