/*
 * When run, it only tells the service to stop scanning.
 */
package com.melridor.run.second.ble.sync;

class StartTask implements Runnable {
	final RunSyncServiceFor110i service;
	
	StartTask(RunSyncServiceFor110i service) {
		this.service = service;
	}
	
	@Override
	public void run() {
		service.stopScanning();
	}
}
