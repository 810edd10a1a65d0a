/*
 * Ends an XPRO sync according to its state: completion when stopping activity transmission, a
 * cloud error during cloud upload, and a sync failure in every other state.
 */
package com.melridor.run.second.ble.sync;

class XproStateDispatchTask implements Runnable {
    final RunSyncServiceForXPRO service;

    XproStateDispatchTask(RunSyncServiceForXPRO runSyncServiceForXPRO) {
        service = runSyncServiceForXPRO;
    }

	@Override
	public void run() {
		if (service.state == RunSyncServiceForXPRO.SyncCommand.StopActivityTransmission) {
        	service.onSyncComplete();
        } else if (service.state == RunSyncServiceForXPRO.SyncCommand.UploadToCloud) {
            service.onCloudError();
        } else service.onSyncFailed();
	}
}
