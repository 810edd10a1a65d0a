/*
 * Worker-thread body for the update service. When a network is available it runs the update check;
 * otherwise it broadcasts completion right away, so a completion broadcast is sent either way.
 */
package com.melridor.run.second.cloud;

import android.content.Intent;

class CheckUpdateRunnable implements Runnable {

	final Check_Update_Service service;

	CheckUpdateRunnable(final Check_Update_Service target) {
		this.service = target;
	}

	@Override
	public void run() {
		if (this.service.isNetworkAvailable()) {
			this.service.checkForUpdate();
		} else {
			this.service.sendBroadcast(new Intent(
				Check_Update_Service.ACTION_UPDATE_COMPLETED));
		}
	}
}
