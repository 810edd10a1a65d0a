/*
 * Reconnects the XPRO link. It first removes the pending finish runnable. If attempts are nonzero
 * and not exactly at the limit, it disconnects, reconnects, re-arms the finish runnable for 60
 * seconds and counts the reconnect; otherwise the sync fails.
 */
package com.melridor.run.second.ble.sync;

import com.melridor.run.second.notification.NotificationListenerForRUN;

class RetryNotificationTask implements Runnable {
    final RunSyncServiceForXPRO service;

    RetryNotificationTask(RunSyncServiceForXPRO runSyncServiceForXPRO) {
        service = runSyncServiceForXPRO;
    }

	@Override
	public void run() {
		service.finishHandler.removeCallbacks(service.finishRunnable);
		if (service.connectAttempts != 0 && service.connectAttempts != service.retryLimit) {
			NotificationListenerForRUN.disconnectXpro();
			NotificationListenerForRUN.connectXpro(true);
			service.finishHandler.postDelayed(service.finishRunnable, 60000L);
			++service.totalReconnects;
		} else service.onSyncFailed();
	}
}
