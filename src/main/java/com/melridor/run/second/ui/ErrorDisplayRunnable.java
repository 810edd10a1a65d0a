/*
 * Calls the owning activity's handleState on the UI thread after a login failure.
 */
package com.melridor.run.second.ui;

class ErrorDisplayRunnable implements Runnable{
	final CloudSyncCallback2 owner;
	
	ErrorDisplayRunnable(CloudSyncCallback2 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.activity.handleState();
	}
}
