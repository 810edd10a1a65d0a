/*
 * Handles the login result for the 110i search by sending the device record to the cloud. Without
 * stored login credentials it runs the back-click handling instead. Otherwise it reuses or creates
 * the shared CloudConnection and sets its cookie from the saved AuthToken. It then builds a fresh
 * CloudApi on the UI handler and sends the record as a one-entry inputData array. An exception
 * while building or sending the request also ends in back-click handling, and so does a login
 * failure, which goes through the UI thread.
 */
package com.melridor.run.second.ui;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

class Searh110iCloudSyncCallback implements AuthCallbacks.LoginCallback {
    final Searh110iDeviceActivity activity;

    Searh110iCloudSyncCallback(Searh110iDeviceActivity sda) {
        this.activity = sda;
    }

    @Override
    public void onResult(boolean success) {
        if(!RunUtils.hasLoginCredentials(activity)) {
            activity.onBackClicked(null);
        }else {
            if(GlobalState.sessionInfo == null)
                GlobalState.sessionInfo = new CloudConnection(activity);
            GlobalState.sessionInfo.setCookie(activity.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
            GlobalState.userInfo = new CloudApi(activity.uiHandler);

            try {
                JSONObject params = new JSONObject();
                JSONArray inputData = new JSONArray();

                JSONObject record = new JSONObject();
                record.put("gid", String.valueOf(activity.deviceRecord.getGid()));
                record.put("memberID", "1");
                record.put("productLine", activity.deviceRecord.getProductLine());
                record.put("uuid", activity.deviceRecord.getUuid());
                record.put("macAddress", activity.deviceRecord.getMacAddress());
                // details is parsed from its string form into a nested object; text that isn't
                // valid JSON throws JSONException and ends in the catch below.
                record.put("details", new JSONObject(activity.deviceRecord.getDetails()));
                record.put("lastSyncTime",
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(activity.deviceRecord.getLastSyncTime()));
                inputData.put(record);
                params.put("inputData", inputData);

                // The request goes to the account's gid, while the record itself carries the
                // device's own gid.
                GlobalState.userInfo.updateGroupData(RunUtils.getAccountGid(activity), params);
            } catch (Exception e) {
                activity.onBackClicked(null);
            }
        }
    }

    @Override
    public void onFailure(int code, String response) {
        activity.runOnUiThread(new Searh110iBackClickRunnable(this));
    }
}
