/*
 * Shows the ephemeris screen's failure dialog when run, without checking any state first.
 */
package com.melridor.run.second.ui;

class EphemerisTaskRunnable implements Runnable {
    final Ephemerisfor820IActivitry activity;

    EphemerisTaskRunnable(Ephemerisfor820IActivitry ephemerisfor820iactivitry)
    {
        super();
        activity = ephemerisfor820iactivitry;
    }

    @Override
    public void run()
    {
        activity.showFailureDialog();
    }
}
