/*
 * Forwards a message string to the 110i service's activity, where ErrorDialogTask runs with it on
 * the UI thread.
 */
package com.melridor.run.second.ble.sync;

class SyncMessageTask implements Runnable {
	final RunSyncServiceFor110i service;
	private final String message;

	SyncMessageTask(RunSyncServiceFor110i runSyncService, String str) {
		this.service = runSyncService;
		this.message = str;
	}

	@Override
	public void run() {
		this.service.activity.runOnUiThread(new ErrorDialogTask(this,
				this.message));
	}
}
