/*
 * Runs the watch service's cloud error handling; CloudLoginCallback2 queues it on the UI thread
 * after a failed login.
 */
package com.melridor.run.second.ble.sync;

class LoginFailureTask implements Runnable {
	final CloudLoginCallback2 parent;

	LoginFailureTask(CloudLoginCallback2 cloudLoginCallback) {
		this.parent = cloudLoginCallback;
	}

	@Override
	public void run() {
		this.parent.service.onCloudError();
	}
}
