package com.melridor.run.second.ble.sync;

import com.melridor.run.second.notification.NotificationListenerForRUN;

/**
 * Watchdog run on the main handler while reconnecting to the XPRO watch.
 */
class RetryNotificationTask implements Runnable {
    final RunSyncServiceForXPRO service;

    RetryNotificationTask(RunSyncServiceForXPRO runSyncServiceForXPRO) {
        service = runSyncServiceForXPRO;
    }

	@Override
	public void run() {
		// Removes any queued copy first so only one retry timer is ever pending.
		service.mainHandler.removeCallbacks(service.retryTask);
		// Retries go on only while the count is neither zero nor at the limit; either case ends
		// the sync as failed.
		if (service.syncRetries != 0 && service.syncRetries != service.retryLimit) {
			NotificationListenerForRUN.disconnectXpro();
			NotificationListenerForRUN.connectXpro(true);
			service.mainHandler.postDelayed(service.retryTask, 60000L);
			++service.totalReconnects;
		} else service.onSyncFailed();
	}
}
