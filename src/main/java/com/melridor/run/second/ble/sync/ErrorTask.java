/*
 * Sends a login failure to the service's cloud error handler.
 */
package com.melridor.run.second.ble.sync;

class ErrorTask implements Runnable {
	final AuthCallback owner;
	
	ErrorTask(AuthCallback owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.service.onCloudError();
	}
}
