/*
 * Cancelling the dialog always ends the ephemeris sync through finishSync, unlike the other cancel
 * listener, which acts only after pairing.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;

class EphemerisDialogCancelListener implements android.content.DialogInterface.OnCancelListener{
    final Ephemerisfor820IActivitry activity;

    EphemerisDialogCancelListener(Ephemerisfor820IActivitry ephemerisfor820iactivitry)
    {
        super();
        activity = ephemerisfor820iactivitry;
    }

    @Override
    public void onCancel(DialogInterface dialoginterface)
    {
            activity.finishSync();
    }
}
