/*
 * UI-thread half of ShowMessageRunnable: builds and shows a plain alert dialog with the given
 * message on the service's activity.
 */
package com.melridor.run.second.ble.sync;

import android.app.AlertDialog;

class MessageDialogRunnable implements Runnable {
        final ShowMessageRunnable outer;
        private final String message;

        MessageDialogRunnable(ShowMessageRunnable showRunnable, String text) {
            outer = showRunnable;
            message = text;
        }

        @Override
        public void run() {
            // No dialog is shown once the activity is finishing.
            if (!outer.service.activity.isFinishing()) {
                new AlertDialog.Builder(outer.service.activity).setMessage(message).show();
            }
        }
    }
