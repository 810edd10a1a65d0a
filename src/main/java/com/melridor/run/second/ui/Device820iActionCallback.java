/*
 * Login callback for the 820i detail screen. On a result with stored credentials, it restores the
 * cloud session cookie, creates a fresh CloudApi on the activity's uiHandler and starts the
 * request named by pendingAction. The actions are fetching the account item, removing the device
 * through group settings, or a firmware version check limited to once per day. The 820i message
 * handler then takes over, since it writes the checkTime this class reads. Missing credentials, a
 * failed delete build and login failure all end in the activity's handleStatus.
 */
package com.melridor.run.second.ui;

import android.content.Context;
import android.content.SharedPreferences;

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

class Device820iActionCallback implements AuthCallbacks.LoginCallback {
    final Device820iDetailActivity activity;

    Device820iActionCallback(Device820iDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean loginStatus) {
        // The loginStatus argument is not read; only stored credentials decide the path.
        if (RunUtils.hasLoginCredentials(activity)) {
            // The shared session is created once and then reused, but its cookie is reset from the
            // CurrentAccount preferences on every call.
            if (GlobalState.sessionInfo == null)
                GlobalState.sessionInfo = new CloudConnection(activity);
            SharedPreferences sharedPre = activity
                    .getSharedPreferences("CurrentAccount", 0);
            GlobalState.sessionInfo.setCookie(sharedPre
                    .getString("AuthToken", ""));
            // A new CloudApi replaces GlobalState.userInfo on each result, bound to this
            // activity's uiHandler.
            GlobalState.userInfo = new CloudApi(activity.uiHandler);
            switch (activity.pendingAction) {
            case listUserAccount:
                GlobalState.userInfo.fetchItem(RunUtils
                        .getAccountGid(activity));
                break;
            case deleteDevice:
                try {
                    // Builds
                    // {"inputData":[{"gid":accountGid,"memberID":"1","productLine":"GoWatch820i"}]}
                    // for saveGroupSettings.
                    JSONObject postData = new JSONObject();
                    JSONArray inputData = new JSONArray();
                    JSONObject o = new JSONObject();
                    o.put("gid", RunUtils.getAccountGid(activity));
                    o.put("memberID", "1");
                    o.put("productLine", "GoWatch820i");
                    inputData.put(o);
                    postData.put("inputData", inputData);
                    GlobalState.userInfo.saveGroupSettings(
                            RunUtils.getAccountGid(activity),
                            postData);
                } catch (Exception e) {
                    activity.handleStatus();
                }
                break;
            case checkDeviceVersion:
                try {
                    SharedPreferences sharedPref = activity
                            .getSharedPreferences(
                                    "check820ifirmware",
                                    Context.MODE_MULTI_PROCESS);
                    Long lastCheckTime = sharedPref.getLong(
                            "checkTime", 0L);
                    // 86400000 ms is 24 hours. With no stored checkTime the default 0 makes the
                    // first check always run. The time is stored only by the message handler when
                    // an update URL comes back.
                    if (Long
                            .valueOf(new Date()
                            .getTime())
                            - lastCheckTime > 86400000) {
                        String firmVer = new JSONObject(
                                activity.selectedDevice
                                		.getDetails())
                                .optString("firmwareVersion");
                        // optString returns an empty string when firmwareVersion is missing, so no
                        // check is sent in that case.
                        if (firmVer.length() != 0) {
                            // The language code comes from comparing the localized e-mail label
                            // with its known translations, and falls back to en_US for anything
                            // else.
                            String emStr = activity
                                    .getString(R.string.STRING_M0_1_EMAIL);
                            String lang_str = "en_US";
                            if (emStr.equals("E-Mail")) {
                                lang_str = "en_US";
                            } else {
                                if (emStr.equals("電子信箱")) {
                                    lang_str = "zh_TW";
                                } else if (emStr.equals("电子邮箱")) {
                                    lang_str = "zh_CN";
                                } else {
                                    if (emStr.equals("メールボックス"))
                                        lang_str = "ja_JP";
                                }
                            }
                            GlobalState.userInfo
                                    .checkVersion(
                                            firmVer,
                                            lang_str);
                        }
                    }
                } catch (JSONException e) {
                }
                break;
            default:
                break;
            }
        } else {
            activity.handleStatus();
        }
    }

    @Override
    public void onFailure(int statusCode, String error) {
        // The failure path runs handleStatus on the UI thread through a small runnable.
        activity.runOnUiThread(new Device820iFailureRunnable(this));
    }
}
