/*
 * Calls the selection screen's back action on the UI thread after SelectCloudSyncCallback is told
 * that login failed.
 */
package com.melridor.run.second.ui;

class SelectBackRunnable implements Runnable {

    final SelectCloudSyncCallback owner;

    SelectBackRunnable(SelectCloudSyncCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.onBackClicked(null);
    }
}
