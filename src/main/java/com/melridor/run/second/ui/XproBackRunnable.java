/*
 * Calls the X-PRO search screen's back action on the UI thread after XproCloudSyncCallback is told
 * that login failed.
 */
package com.melridor.run.second.ui;

class XproBackRunnable implements Runnable {

    final XproCloudSyncCallback owner;

    XproBackRunnable(XproCloudSyncCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.onBackClicked(null);
    }
}
