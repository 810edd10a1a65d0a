/*
 * Posted by TrafficLoginListener.onFailure; on the UI thread it refreshes the traffic detail view
 * with the arguments true and false.
 */
package com.melridor.run.second.ui;

class TrafficRetryRunnable implements Runnable {
    final TrafficLoginListener loginListener;

    TrafficRetryRunnable(TrafficLoginListener loginListener) {
        this.loginListener = loginListener;
    }

    @Override
    public void run() {
        loginListener.activity.refreshView(true, false);
    }
}
