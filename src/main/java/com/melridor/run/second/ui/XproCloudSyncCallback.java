/*
 * Uploads the X-PRO screen's pending device to the cloud after a login attempt. With stored
 * credentials, it reuses or creates the shared CloudConnection and loads the saved auth token as
 * its cookie. It then posts one inputData entry for the device through a fresh CloudApi that
 * answers to callbackHandler. No credentials, any exception while building the JSON, or a login
 * failure lead to the back action; a login failure runs it on the UI thread.
 */
package com.melridor.run.second.ui;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

class XproCloudSyncCallback implements LoginCallback {

    final SearhXPRODeviceActivity activity;

    XproCloudSyncCallback(SearhXPRODeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean result) {
        if (RunUtils.hasLoginCredentials(activity)) {
            if (GlobalState.sessionInfo == null) {
                GlobalState.sessionInfo = new CloudConnection(activity);
            }
            GlobalState.sessionInfo.setCookie(activity.getSharedPreferences("CurrentAccount", 0)
                    .getString("AuthToken", ""));
            // The shared GlobalState.userInfo is overwritten on every result, so later readers get
            // this CloudApi tied to callbackHandler.
            GlobalState.userInfo = new CloudApi(activity.callbackHandler);
            try {
                JSONObject jsonData = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                JSONObject data = new JSONObject();
                data.put("gid", String.valueOf(activity.pendingDevice.getGid()));
                data.put("memberID", "1");
                data.put("productLine", activity.pendingDevice.getProductLine());
                data.put("uuid", activity.pendingDevice.getUuid());
                data.put("macAddress", activity.pendingDevice.getMacAddress());
                // getDetails has to hold JSON object text, or the JSONObject constructor throws
                // and the catch below falls back to the back action.
                data.put("details", new JSONObject(activity.pendingDevice.getDetails()));
                // The time is written as year-month-day hour:minute:second on a 24-hour clock,
                // using the device's default time zone.
                data.put("lastSyncTime",
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                .format(activity.pendingDevice.getLastSyncTime()));
                jsonArray.put(data);
                jsonData.put("inputData", jsonArray);
                GlobalState.userInfo.updateGroupData(RunUtils.getAccountGid(activity), jsonData);
            } catch (Exception e) {
                activity.onBackClicked(null);
            }
        } else {
            activity.onBackClicked(null);
        }
    }

    @Override
    public void onFailure(int code, String msg) {
        activity.runOnUiThread(new XproBackRunnable(this));
    }

};
