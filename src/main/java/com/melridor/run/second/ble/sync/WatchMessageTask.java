/*
 * Forwards a message to the watch service's host activity, where MessageDialogTask runs on the UI
 * thread to show it.
 */
package com.melridor.run.second.ble.sync;

class WatchMessageTask implements Runnable {
	final RunSyncServiceForCareWatch service;
	private final String message;

	WatchMessageTask(RunSyncServiceForCareWatch runSyncService, String str) {
		this.service = runSyncService;
		this.message = str;
	}

	@Override
	public void run() {
		this.service.hostActivity.runOnUiThread(new MessageDialogTask(this,
				this.message));
	}

}
