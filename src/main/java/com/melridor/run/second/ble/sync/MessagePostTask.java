/*
 * Posts an AlertDialogTask carrying the message to the activity's UI thread, so this task can be
 * run from any thread to show the dialog.
 */
package com.melridor.run.second.ble.sync;

class MessagePostTask implements Runnable {
    final RunSyncServiceFor820i service;
    private final String message;

    MessagePostTask(RunSyncServiceFor820i service, String message) {
        this.service = service;
        this.message = message;
    }

    @Override
    public void run() {
        this.service.activity.runOnUiThread(new AlertDialogTask(this, this.message));
    }
}
