/*
 * Shows an alert dialog with the stored message on the service's activity, unless that activity is
 * already finishing. MessagePostTask runs it on the UI thread.
 */
package com.melridor.run.second.ble.sync;

import android.app.AlertDialog;

class AlertDialogTask implements Runnable {
    final MessagePostTask messageTask;
    private final String message;

    AlertDialogTask(MessagePostTask messageTask, String message) {
        this.messageTask = messageTask;
        this.message = message;
    }

    @Override
    public void run() {
        // The check comes first so that no dialog is built for a window that is closing.
        if (!this.messageTask.service.activity.isFinishing()) {
            new AlertDialog.Builder(this.messageTask.service.activity)
                    .setMessage(this.message).show();
        }
    }
}
