/*
 * Switches the 110i search activity into its error stage and redraws its view, reaching the
 * activity through the scan-stop runnable that created this object.
 */
package com.melridor.run.second.ui;

class Device110iBondErrorRunnable implements Runnable {
    final Device110iScanStopRunnable scanStop;

    Device110iBondErrorRunnable(Device110iScanStopRunnable ssr) {
        this.scanStop = ssr;
    }

    public void run() {
        scanStop.activity.stage = Searh110iDeviceActivity.SearchStage.error;
        scanStop.activity.updateStageView();
    }
}
