/*
 * Reconnects the watch and rearms itself every 60 seconds, counting each reconnect. It fails the
 * sync instead when retryCount is zero or equals maxRetries.
 */
package com.melridor.run.second.ble.sync;

import com.melridor.run.second.notification.NotificationListenerForRUN;

class NotificationRetryTask implements Runnable {
	final RunSyncServiceForCareWatch service;

	NotificationRetryTask(RunSyncServiceForCareWatch runSyncService) {
		this.service = runSyncService;
	}

	@Override
	public void run() {
		// Any pending copy is removed first, so only the repost below stays queued.
		this.service.notificationRetryHandler.removeCallbacks(this.service.notificationRetryTask);
		if (this.service.retryCount == 0
				|| this.service.retryCount == this.service.maxRetries) {
			this.service.onSyncFailed();
		} else {
			NotificationListenerForRUN.disconnectCareWatch();
			NotificationListenerForRUN.connectCareWatch(true);
			this.service.notificationRetryHandler.postDelayed(this.service.notificationRetryTask,
					60000L);
			this.service.totalReconnects++;
		}
	}
}
