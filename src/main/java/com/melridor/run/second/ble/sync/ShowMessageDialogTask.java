/*
 * Shows the message in a plain alert dialog on the service's activity. It skips the dialog when
 * the activity is finishing, because a dialog needs a live window to attach to.
 */
package com.melridor.run.second.ble.sync;

import android.app.AlertDialog;

class ShowMessageDialogTask implements Runnable {
    final ShowMessageOnUiTask task;
    private final String message;

    ShowMessageDialogTask(ShowMessageOnUiTask showMessageOnUiTask, String string) {
        task = showMessageOnUiTask;
        message = string;
    }

    @Override
    public void run() {
        if (!task.service.activity.isFinishing()) {
            new AlertDialog.Builder(task.service.activity).setMessage(message).show();
        }
    }
}
