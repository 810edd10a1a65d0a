/*
 * Posted to the UI thread by the login callback's onFailure, where it calls the activity's
 * handleStatus.
 */
package com.melridor.run.second.ui;

class Device820iFailureRunnable implements Runnable {
    final Device820iActionCallback callback;
    Device820iFailureRunnable(Device820iActionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.handleStatus();
    }
}
