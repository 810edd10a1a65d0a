/*
 * Handler for the 820i detail screen's cloud replies, chosen by msg.what. A version reply with an
 * update URL records the check time and, unless the activity is finishing, offers an update
 * dialog. A device-list reply reports whether any entry's serviceProvider id is 2. Every other
 * message goes to handleStatus.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melridor.run.second.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class Device820iMessageHandler extends Handler {
    final Device820iDetailActivity activity;

    Device820iMessageHandler(Device820iDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 20027:
            JSONObject versionInfo = (JSONObject) msg.obj;
            // A reply without a URL returns early, so checkTime is not written and the next login
            // can check again.
            if (versionInfo == null
                    || versionInfo.optString("url") == null
                    || versionInfo.optString("url").length() == 0) {
                return;
            }
            // Storing the current time starts the callback's 24-hour wait from this reply, and
            // commit writes it synchronously.
            Long currentTime = Long.valueOf(new Date().getTime());
            activity.getSharedPreferences("check820ifirmware",
                    Context.MODE_MULTI_PROCESS).edit()
                    .putLong("checkTime", currentTime).commit();
            // Showing a dialog on a finishing activity can fail with a bad window token, so the
            // offer is skipped then.
            if (!activity.isFinishing()) {
                new AlertDialog.Builder(activity)
                        .setMessage(
                                String.format(activity
                                        .getString(R.string.STRING_M1_1_NEW_FIRMWARE_ANDROID),
                                        activity
                                                .getString(R.string.STRING_M3_1_820i),
                                        versionInfo.optString("number")))
                        .setNegativeButton(
                                R.string.STRING_M1_1_NEW_REMIND_LATER,
                                null)
                        .setPositiveButton(
                                R.string.STRING_M1_1_NEW_UPDATE_NOW,
                                new Device820iUpdateClickListener(this))
                        .show();
            }
            break;
        case 20018:
            boolean listStatus = false;
            JSONArray deviceList = (JSONArray) msg.obj;
            // A null list skips the loop and reports false. The loop stops at the first entry with
            // serviceProvider id 2.
            for (int i = 0; deviceList != null && i < deviceList.length(); i++) {
                if (deviceList.optJSONObject(i).optJSONObject(
                        "serviceProvider") != null
                        && deviceList
                                .optJSONObject(i)
                                .optJSONObject("serviceProvider")
                                .optInt("id") == 2) {
                    listStatus = true;
                    break;
                }
            }
            activity.showSyncResult(listStatus);
            break;
        default:
            activity.handleStatus();
            break;
        }
    }
}
