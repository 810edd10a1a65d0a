/*
 * Acts only if no bond broadcast arrived within scanDuration minus 500 ms; with scanDuration
 * 10000, more than 9500 ms must have passed. It then shows the PIN dialog when a bonding device
 * and dialog exist and the screen is not finishing. Otherwise, it clears the target address and
 * reports bonding failed.
 */
package com.melridor.run.second.ui;

class XproBondTimeoutRunnable implements Runnable {

    final SearhXPRODeviceActivity activity;

    XproBondTimeoutRunnable(SearhXPRODeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.mainHandler.removeCallbacks(activity.retryTask);
        if (System.currentTimeMillis() - activity.lastConnectMillis > activity.scanDuration - 500) {
            if (activity.bondingDevice != null && activity.pairDialog != null
                    && !activity.isFinishing()) {
                activity.pairDialog.show();
            } else {
                SearhXPRODeviceActivity.targetAddress = "";
                activity.onBondingFinished(false);
            }
        }
    }
}
