/*
 * After a login attempt, sets up the shared cloud session and API client in GlobalState. It then
 * sends the cloud request that matches the activity's state field: an account item fetch, a
 * group-settings save for device deletion, or a firmware-strings request sent at most once a day.
 * Replies come back through the activity's uiHandler rather than through this callback. Missing
 * credentials, login failure and errors while building the deletion payload all end in
 * handleState.
 */
package com.melridor.run.second.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.melridor.run.second.R;
import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CloudSyncCallback2 implements LoginCallback {

  final Device790DetailActivity activity;

  CloudSyncCallback2(Device790DetailActivity activity) {
    super();
    this.activity = activity;
  }

  @Override
  public void onResult(boolean result) {
    // Without stored credentials no request is sent, and the activity handles its state directly.
    if (!RunUtils.hasLoginCredentials(activity)) {
      activity.handleState();
      return;
    }
    
    // The session object is created once and then reused; only its cookie is refreshed on each
    // result.
    if (GlobalState.sessionInfo == null) {
      GlobalState.sessionInfo = new CloudConnection(activity);
    }
    String cookie =
        activity.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE).getString(
            "AuthToken", "");
    GlobalState.sessionInfo.setCookie(cookie);

    // A new CloudApi bound to uiHandler replaces any earlier one, so replies reach the activity's
    // handler.
    GlobalState.userInfo = new CloudApi(activity.uiHandler);

    switch (activity.state) {
      case listUserAccount:
        GlobalState.userInfo.fetchItem(RunUtils.getAccountGid(activity));
        break;
      case deleteDevice:
        try {
          JSONObject jsonObj = new JSONObject();
          JSONArray jsonArray = new JSONArray();

          JSONObject jsonObject = new JSONObject();
          jsonObject.put("gid", RunUtils.getAccountGid(activity));
          jsonObject.put("memberID", "1");
          jsonObject.put("productLine", "GoWatch790");
          jsonArray.put(jsonObject);
          jsonObj.put("inputData", jsonArray);
          GlobalState.userInfo.saveGroupSettings(RunUtils.getAccountGid(activity), jsonObj);
        } catch (Exception localException1) {
          activity.handleState();
        }
        break;
      case checkDeviceVersion:
        try {
          // 檢查韌體版本
          SharedPreferences preferences =
              activity.getSharedPreferences("check790firmware", Context.MODE_MULTI_PROCESS);
          Long checkTime = preferences.getLong("checkTime", 0L);
          Long localLong = new Date().getTime();
          // 86400000 ms is 24 hours; while checkTime is still the default 0 the check always runs,
          // and FirmwareHandler stores checkTime when a change log arrives.
          if (localLong - checkTime > 86400000L) {
            JSONObject json = new JSONObject(activity.pairedDevice.getDetails());
            String version = json.optString("firmwareVersion");
            if (version.length() != 0) {
              String locale = "en_US";
              String street = activity.getString(R.string.STRING_M0_1_EMAIL);
              // The request locale comes from comparing the localized e-mail label with known
              // translations; any other label keeps en_US.
              if (street.equals("E-Mail")) {
                locale = "en_US";
              } else if (street.equals("電子信箱")) {
                locale = "zh_TW";
              } else if (street.equals("电子邮箱")) {
                locale = "zh_CN";
              } else if (street.equals("メールボックス")) {
                locale = "ja_JP";
              }
              GlobalState.userInfo.fetchStrings(version, locale);
            }
          }
        } catch (JSONException e) {
          // Device details that cannot be parsed end the callback silently, without handleState.
          return ;
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onFailure(int code, String arg1) {
    activity.runOnUiThread(new ErrorDisplayRunnable(this));
  }
}
