/*
 * Settles the sync by its current state: a finished transmission completes it, the cloud upload
 * step reports a cloud error, and any other state fails the sync.
 */
package com.melridor.run.second.ble.sync;

class StateDispatchTask2 implements Runnable {
	final RunSyncServiceForCareWatch service;

	StateDispatchTask2(RunSyncServiceForCareWatch runSyncService) {
		this.service = runSyncService;
	}

	@Override
	public void run() {
		if (this.service.state == RunSyncServiceForCareWatch.SyncState.StopActivityTransmission) {
			this.service.onSyncComplete();
		} else if (this.service.state == RunSyncServiceForCareWatch.SyncState.UploadToCloud) {
			this.service.onCloudError();
		} else {
			this.service.onSyncFailed();
		}
	}
}
