/*
 * Runs on the UI thread after a failed login and only calls the activity's handleStatus().
 */
package com.melridor.run.second.ui;

class CareWatchErrorRunnable implements Runnable {

	final CareWatchDetailCloudListener listener;

	CareWatchErrorRunnable(CareWatchDetailCloudListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.activity.handleStatus();
	}
}
