/*
 * Runs on the UI thread when no watch with a valid address was found: it sets the search state to
 * error and refreshes the screen.
 */
package com.melridor.run.second.ui;

class XproShowErrorRunnable implements Runnable {

    final XproBondStrongestRunnable owner;

    XproShowErrorRunnable(XproBondStrongestRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.state = SearhXPRODeviceActivity.SearchState.error;
        owner.activity.updateUi();
    }
}
