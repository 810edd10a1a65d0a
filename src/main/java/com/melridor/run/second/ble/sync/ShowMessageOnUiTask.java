/*
 * Moves a message onto the UI thread, where ShowMessageDialogTask shows it, so this task can be
 * run from any thread.
 */
package com.melridor.run.second.ble.sync;

class ShowMessageOnUiTask implements Runnable {
    final RunSyncServiceForXPRO service;
	private final String message;

    ShowMessageOnUiTask(RunSyncServiceForXPRO runSyncServiceForXPRO, String string) {
        service = runSyncServiceForXPRO;
        message = string;
    }

	@Override
	public void run() {
			service.activity.runOnUiThread(new ShowMessageDialogTask(this,
					message));
	}

}
