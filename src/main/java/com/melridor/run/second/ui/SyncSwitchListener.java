/*
 * Saves the switch state under 820iSyncWithPhemeris in the Sync820iSetting preferences on every
 * change. commit writes synchronously, and mode 4 is MODE_MULTI_PROCESS.
 */
package com.melridor.run.second.ui;

import android.widget.CompoundButton;

class SyncSwitchListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    final Ephemerisfor820IActivitry activity;

    SyncSwitchListener(Ephemerisfor820IActivitry ephemerisfor820iactivitry)
    {
        super();
        activity = ephemerisfor820iactivitry;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
    {
        (activity.getSharedPreferences("Sync820iSetting", 4)).edit().putBoolean("820iSyncWithPhemeris", flag).commit();
    }
}
