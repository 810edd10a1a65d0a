/*
 * Puts the 110i Plus search activity into its error phase and redraws its view, reaching the
 * activity through the scan-stop runnable that created this object.
 */
package com.melridor.run.second.ui;

class Plus110iBondErrorRunnable implements Runnable {
    final Plus110iScanStopRunnable scanStop;

    Plus110iBondErrorRunnable(Plus110iScanStopRunnable sr) {
        this.scanStop = sr;
    }

    public void run() {
        scanStop.activity.phase = Searh110iPlusDeviceActivity.SearchPhase.error;
        scanStop.activity.updateViewForPhase();
    }
}
