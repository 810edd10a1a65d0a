/*
 * Shows a plain message dialog on the watch service's host activity; WatchMessageTask posts it
 * there.
 */
package com.melridor.run.second.ble.sync;

import android.app.AlertDialog;

class MessageDialogTask implements Runnable {
	final WatchMessageTask parent;

	private final String message;

	MessageDialogTask(WatchMessageTask watchMessageTask, String str) {
		this.parent = watchMessageTask;
		this.message = str;
	}

	@Override
	public void run() {
		// Skipped while the activity is finishing, because showing a dialog for a finishing
		// activity can throw WindowManager.BadTokenException.
		if (!this.parent.service.hostActivity.isFinishing()) {
			new AlertDialog.Builder(this.parent.service.hostActivity).setMessage(this.message)
					.show();
		}
	}
}
