/*
 * Sends CloudActionCallback's activity back through handleBackState; onFailure posts this to the
 * UI thread.
 */
package com.melridor.run.second.ui;

class ErrorRunnable implements Runnable {

	final CloudActionCallback callback;

	ErrorRunnable(CloudActionCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		this.callback.activity.handleBackState();
	}
}
