/*
 * Checkbox handler in the ephemeris upload dialog. It stores the inverse of the checked state
 * under 820iSyncWithPhemeris in the Sync820iSetting preferences.
 */
package com.melridor.run.second.ui;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

class EpoCheckListener implements CompoundButton.OnCheckedChangeListener {
    final SyncStatusHandler handler;

    EpoCheckListener(SyncStatusHandler syncstatushandler) {
        super();
        this.handler = syncstatushandler;
        return;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
        // 4 = Context.MODE_MULTI_PROCESS
        SharedPreferences.Editor editor = this.handler.activity.getSharedPreferences("Sync820iSetting", 4).edit();
        // A checked box stores false and an unchecked box stores true. commit() writes
        // synchronously before returning.
        boolean syncWithEphemeris;
        if (!flag) {
            syncWithEphemeris = true;
        } else {
            syncWithEphemeris = false;
        }
        editor.putBoolean("820iSyncWithPhemeris", syncWithEphemeris).commit();
    }
}
