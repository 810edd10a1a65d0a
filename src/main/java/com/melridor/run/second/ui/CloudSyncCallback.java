/*
 * Runs after a cloud login attempt from the 110i detail screen and sends the cloud request chosen
 * by the activity's pendingAction. It requires stored login credentials. It creates the shared
 * CloudConnection only once, sets its cookie from the saved AuthToken, and builds a new CloudApi
 * that reports to the activity's syncHandler, where ResponseHandler-style messages come back.
 * Without credentials, or on a login failure, control returns to handleSyncState.
 */
package com.melridor.run.second.ui;

import android.app.Activity;

import com.melridor.run.second.R;
import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CloudSyncCallback implements AuthCallbacks.LoginCallback {

    final Device110iDetailActivity activity;

    CloudSyncCallback(Device110iDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean success) {
        if(RunUtils.hasLoginCredentials(this.activity)) {
            if(GlobalState.sessionInfo == null) {
                GlobalState.sessionInfo = new CloudConnection(this.activity);
            }

            // The cookie is set on every call, even when the connection already exists, so the
            // most recently saved AuthToken is always used.
            GlobalState.sessionInfo.setCookie(this.activity.getSharedPreferences("CurrentAccount", Activity.MODE_PRIVATE).getString("AuthToken", ""));
            // Replaces any earlier CloudApi in GlobalState.userInfo, so replies go to this
            // activity's syncHandler.
            GlobalState.userInfo = new CloudApi(this.activity.syncHandler);
            switch(this.activity.pendingAction) {
                case checkDeviceVersion:
                    try {
                        // checkTime is written by ResponseHandler only when an update URL comes
                        // back; its default of 0 makes the first check run. The limit is
                        // 24*3600*1000 = 86,400,000 ms, so a check stored 23 hours ago (82,800,000
                        // ms) sends nothing.
                        Long lastCheckTime = this.activity.getSharedPreferences("check110ifirmware", Activity.MODE_MULTI_PROCESS)
                                .getLong("checkTime", 0);
                        // check at most once a day
                        if((new Date().getTime() - lastCheckTime) > (24 * 3600 * 1000)) {
                            // The device details are parsed as JSON; a missing firmwareVersion
                            // gives an empty string, and then no request is sent.
                            String firmwareVersion = new JSONObject(this.activity.device.getDetails()).optString("firmwareVersion");
                            if(firmwareVersion.length() != 0) {
                                // the localized e-mail label tells the UI language
                                String email = this.activity.getString(R.string.STRING_M0_1_EMAIL);
                                // Starts as en_US and changes only when the label matches one of
                                // the fixed translations below.
                                String locale = "en_US";
                                if(email.equals("E-Mail")) {
                                    locale = "en_US";
                                }
                                else if(email.equals("\u96fb\u5b50\u4fe1\u7bb1")) {
                                    locale = "zh_TW";
                                }
                                else if(email.equals("\u7535\u5b50\u90ae\u7bb1")) {
                                    locale = "zh_CN";
                                }
                                else if(email.equals("\u30e1\u30fc\u30eb\u30dc\u30c3\u30af\u30b9")) {
                                    locale = "ja_JP";
                                }

                                // The result arrives at syncHandler. On the paths that send
                                // nothing (recent check, no version, bad JSON) the case simply
                                // ends.
                                GlobalState.userInfo.fetchConfig(firmwareVersion, locale);
                                break;
                            }
                        }

                        break;
                    }
                    catch(JSONException e) {
                        break;
                    }
                case listUserAccount:
                    // Requests data for the account's gid; the reply is delivered to syncHandler.
                    GlobalState.userInfo.fetchItem(RunUtils.getAccountGid(this.activity));
                    break;
                case deleteDevice:
                    try {
                        // Builds
                        // {"inputData":[{"gid":<gid>,"memberID":"1","productLine":"GoWatch110i"}]}
                        // and saves it as group settings for the same gid.
                        JSONObject request = new JSONObject();
                        JSONArray inputData = new JSONArray();
                        JSONObject item = new JSONObject();
                        item.put("gid", RunUtils.getAccountGid(this.activity));
                        item.put("memberID", "1");
                        item.put("productLine", "GoWatch110i");
                        inputData.put(item);
                        request.put("inputData", inputData);
                        GlobalState.userInfo.saveGroupSettings(RunUtils.getAccountGid(this.activity), request);
                        break;
                    }
                    catch(Exception e) {
                        // Any exception while building or sending returns control to
                        // handleSyncState, so the screen is not left waiting.
                        this.activity.handleSyncState();
                        break;
                    }
            }
        }
        else {
            this.activity.handleSyncState();
            return;
        }
    }

    @Override
    public void onFailure(int code, String data) {
        // Posted through runOnUiThread so handleSyncState runs on the main thread whichever thread
        // reports the failure; code and data are not used.
        this.activity.runOnUiThread(new CloudErrorRunnable(this));
    }
}
