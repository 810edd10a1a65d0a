/*
 * Turns the service's current sync state into an outcome: StopActivityTransmission completes the
 * sync, UploadToCloud reports a cloud error, and any other state fails the sync.
 */
package com.melridor.run.second.ble.sync;

class StateDispatchTask4 implements Runnable {
	final RunSyncServiceFor110i service;
	
	StateDispatchTask4(RunSyncServiceFor110i service) {
		this.service = service;
	}
	
	@Override
	public void run() {
		if(service.syncState == RunSyncServiceFor110i.SyncState.StopActivityTransmission) {
			service.onSyncComplete();
		} else if(service.syncState == RunSyncServiceFor110i.SyncState.UploadToCloud) {
			service.onCloudError();
		} else {
			service.onSyncFailed();
		}
	}
}
