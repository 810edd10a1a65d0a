package com.melridor.run.second.ble.sync;

import com.melridor.run.second.notification.NotificationListenerForRUN;

/**
 * Runs when a notification sync attempt times out: it either gives up or reconnects the watch and
 * rearms the timeout.
 */
class NotificationRetryTask implements Runnable {
	final RunSyncServiceForCareWatch service;

	NotificationRetryTask(RunSyncServiceForCareWatch runSyncService) {
		this.service = runSyncService;
	}

	@Override
	public void run() {
		this.service.mainHandler.removeCallbacks(this.service.finishSyncTask);
		// Zero retries or exactly the limit ends the sync as failed; any other count reconnects.
		if (this.service.syncRetries == 0
				|| this.service.syncRetries == this.service.retryLimit) {
			this.service.onSyncFailed();
		} else {
			NotificationListenerForRUN.disconnectCareWatch();
			NotificationListenerForRUN.connectCareWatch(true);
			// The finish task is removed first so that only one 60-second timeout is pending at a
			// time.
			this.service.mainHandler.postDelayed(this.service.finishSyncTask,
					60000L);
			this.service.totalReconnects++;
		}
	}
}
