/*
 * Runs after a pairing wait and decides whether bonding stalled: if no bond event has arrived
 * within about timeoutMs, it either ends the search as failed or shows the pairing dialog.
 */
package com.melridor.run.second.ui;

class Device110iBondTimeoutRunnable implements Runnable {
    final Searh110iDeviceActivity activity;

    Device110iBondTimeoutRunnable(Searh110iDeviceActivity sda) {
        this.activity = sda;
    }

    public void run() {
        activity.timeoutHandler.removeCallbacks(activity.stopScanRunnable);
        long time_now = System.currentTimeMillis();
        // Bond events reset lastConnectTime, and the 500 ms margin lets a run posted timeoutMs ago
        // still qualify; with a timeoutMs of 10000, more than 9500 ms must have passed since the
        // last bond event.
        if((time_now - activity.lastConnectTime) > (activity.timeoutMs - 500)) {
            // Without a bonding device or a dialog, or while the activity is finishing, the dialog
            // can't be used, so the target address is cleared and the search fails.
            if((activity.bondingDevice == null) || (activity.pairDialog == null) || activity.isFinishing()) {
                Searh110iDeviceActivity.targetAddress = "";
                activity.onSearchFinished(false);
            }else {
                activity.pairDialog.show();
            }
        }
    }
}
