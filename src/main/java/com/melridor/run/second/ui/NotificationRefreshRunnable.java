/*
 * Redraws NotificationSetting's app list through its adapter, then dismisses the progress helper.
 */
package com.melridor.run.second.ui;

class NotificationRefreshRunnable implements Runnable {

	final NotificationSetting parent;

	NotificationRefreshRunnable(NotificationSetting notificationSetting) {
		parent = notificationSetting;
	}
	
	public void run() {
		parent.adapter.notifyDataSetChanged();
		parent.helper.dismiss();
	}
}
