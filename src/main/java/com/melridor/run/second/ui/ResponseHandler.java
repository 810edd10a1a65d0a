/*
 * Handles cloud replies for the 110i detail screen and dispatches on msg.what. A firmware reply
 * with a non-empty url stores the check time that CloudSyncCallback reads, then offers the update.
 * A service provider list tells onSyncFinished whether a provider with id 2 is linked. Every other
 * code goes to handleSyncState.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.melridor.run.second.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class ResponseHandler extends Handler {
    final Device110iDetailActivity activity;

    ResponseHandler(Device110iDetailActivity activity) {
        // With no Looper argument, the handler binds to the looper of the thread that constructs
        // it.
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
            // firmware check result
            case 20029: {
                JSONObject response = (JSONObject)msg.obj;
                // org.json's optString gives an empty string for a missing key, so the length test
                // decides. Without a url no time is saved, and the check runs again on the next
                // pass.
                if(response != null && response.optString("url") != null && response.optString("url").length() != 0) {
                    Long now = new Date().getTime();
                    this.activity.getSharedPreferences("check110ifirmware", 4).edit().putLong("checkTime", ((long)now))
                            .commit();
                    if(!this.activity.isFinishing()) {
                        // The message is filled with the localized device name and the offered
                        // "number". Remind later only closes the dialog.
                        new AlertDialog.Builder(this.activity).setMessage(String.format(this.activity.getString(
                                R.string.STRING_M1_1_NEW_FIRMWARE_ANDROID), this.activity.getString(
                                R.string.STRING_M3_1_110i), response.optString("number"))).setNegativeButton(
                                R.string.STRING_M1_1_NEW_REMIND_LATER, null).setPositiveButton(
                                R.string.STRING_M1_1_NEW_UPDATE_NOW, new FirmwareUpdateClickListener(this)).show();
                    }
                }

                break;
            }
            // list of linked service providers
            case 20018: {
                JSONArray data = (JSONArray)msg.obj;
                boolean partner = false;
                // A null list counts as no partner.
                if(data != null) {
                    for(int index = 0; index < data.length(); ++index) {
                        JSONObject obj = data.optJSONObject(index);
                        // Stops at the first provider with id 2; entries without a serviceProvider
                        // object are passed over.
                        if(obj.optJSONObject("serviceProvider") != null && obj.optJSONObject("serviceProvider").optInt("id") == 2) {
                            partner = true;
                            break;
                        }
                    }
                }

                // Passes false as the first argument, while SyncStatusListener passes true when a
                // sync brought no data.
                this.activity.onSyncFinished(false, partner);
                break;
            }
            default:
                this.activity.handleSyncState();
                break;
        }
    }
}
