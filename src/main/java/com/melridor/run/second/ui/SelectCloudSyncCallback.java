/*
 * Uploads the activity's pending device to the cloud once a login attempt completes. With stored
 * credentials, it reuses or creates the shared CloudConnection and sets its cookie from the saved
 * auth token. It then sends one inputData entry describing the device through a new CloudApi that
 * reports to callbackHandler. Missing credentials, a JSON or formatting error, or a login failure
 * all end in the back action; a login failure is posted to the UI thread first.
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

class SelectCloudSyncCallback implements LoginCallback {

    final SelectNewDeviceActivity activity;

    SelectCloudSyncCallback(SelectNewDeviceActivity activity) {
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
            // GlobalState.userInfo is replaced on every result, so later code reading it gets this
            // CloudApi bound to callbackHandler.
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
                // getDetails must return the text of a JSON object. Anything else makes the
                // JSONObject constructor throw, and the catch turns that into a back action.
                data.put("details", new JSONObject(activity.pendingDevice.getDetails()));
                // The time is written as year-month-day hour:minute:second on a 24-hour clock, in
                // the device's default time zone.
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
        activity.runOnUiThread(new SelectBackRunnable(this));
    }

};
