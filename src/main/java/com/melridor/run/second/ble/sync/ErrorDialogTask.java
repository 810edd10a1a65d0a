/*
 * Shows the given message in a plain alert dialog on the service's activity, but only while that
 * activity is not finishing.
 */
package com.melridor.run.second.ble.sync;

import android.app.AlertDialog;

class ErrorDialogTask implements Runnable {
	final SyncMessageTask host;
	private final String message;
	
	ErrorDialogTask(SyncMessageTask host, String message) {
		this.host = host;
		this.message = message;
	}
	@Override
	public void run() {
		if(!host.service.activity.isFinishing()) {
			AlertDialog.Builder b = new AlertDialog.Builder(host.service.activity);
			b.setMessage(message).show();
		}
	}
}
