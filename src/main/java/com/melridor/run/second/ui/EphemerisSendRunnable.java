/*
 * Timeout task for sending. In the End state it does nothing. In sendEPOData it resends through
 * sendEpoData up to five times, counted by transferIndex, and then shows the failure dialog. Any
 * other state fails at once.
 */
package com.melridor.run.second.ui;

class EphemerisSendRunnable implements Runnable {
    final Ephemerisfor820IActivitry activity;

    EphemerisSendRunnable(Ephemerisfor820IActivitry ephemerisfor820iactivitry)
    {
        super();
        activity = ephemerisfor820iactivitry;
    }

    @Override
    public void run()
    {
    	//stop if the state is End
        if(activity.state == Ephemerisfor820IActivitry.SyncState.End) return;
        
    	if (activity.state == Ephemerisfor820IActivitry.SyncState.sendEPOData) {
    		if(activity.transferIndex<5) {
				++activity.transferIndex;
				activity.sendEpoData();
			} else { 
            	activity.showFailureDialog();
            }
    	} else
        	activity.showFailureDialog();
    }
}
