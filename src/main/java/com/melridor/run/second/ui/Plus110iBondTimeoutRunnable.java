/*
 * Runs after a pairing wait and decides whether bonding stalled: if no bond event has arrived
 * within about scanDuration, it either ends the search as failed or shows the pairing dialog.
 */
package com.melridor.run.second.ui;

class Plus110iBondTimeoutRunnable implements Runnable {
    final Searh110iPlusDeviceActivity activity;

    Plus110iBondTimeoutRunnable(Searh110iPlusDeviceActivity se) {
        this.activity = se;
    }

    public void run() {
        activity.timeoutHandler.removeCallbacks(activity.retryTask);
        long time_now = System.currentTimeMillis();
        // The 500 ms margin lets a run posted scanDuration ago still qualify; with a scanDuration
        // of 10000, more than 9500 ms must have passed since the last bond event.
        if((time_now - activity.lastConnectTime) > (activity.scanDuration - 500)) {
            if((activity.bondDevice == null) || (activity.pairDialog == null) || activity.isFinishing()) {
                Searh110iPlusDeviceActivity.deviceAddress = "";
                activity.handleSearchResult(false);
            }else {
                activity.pairDialog.show();
            }
        }
    }
}
