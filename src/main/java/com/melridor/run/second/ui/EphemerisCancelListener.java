/*
 * When the dialog is cancelled, it calls the screen's not-now handler with a null view, but only
 * if the screen was opened from pairing. Otherwise cancelling does nothing more.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;

class EphemerisCancelListener implements android.content.DialogInterface.OnCancelListener{
    final Ephemerisfor820IActivitry activity;

    EphemerisCancelListener(Ephemerisfor820IActivitry ephemerisfor820iactivitry)
    {
        super();
        activity = ephemerisfor820iactivitry;
    }

    @Override
    public void onCancel(DialogInterface dialoginterface)
    {
    	if(activity.isComeFromPairing)            
    		activity.onNotNowClicked(null);
    }
}
