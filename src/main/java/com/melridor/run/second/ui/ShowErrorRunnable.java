/*
 * Runs handleSyncState on the activity; CloudRequestCallback posts it to the UI thread when login
 * fails.
 */
package com.melridor.run.second.ui;

class ShowErrorRunnable implements Runnable {
	final CloudRequestCallback callback;

	ShowErrorRunnable(CloudRequestCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public void run() {
		callback.activity.handleSyncState();
	}
}
