/*
 * Shows the save error on the UI thread after MoodCloudCallback is told that login failed.
 */
package com.melridor.run.second.ui;

class MoodCloudCallbackRunnable implements Runnable {

    final MoodCloudCallback owner;

    MoodCloudCallbackRunnable(MoodCloudCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.showSaveError();
    }
}
