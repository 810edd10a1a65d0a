/*
 * Holds a message and, when run from any thread, posts a MessageDialogRunnable to the service's
 * activity UI thread, which shows it as a dialog.
 */
package com.melridor.run.second.ble.sync;

class ShowMessageRunnable implements Runnable {
        final RunSyncServiceFor110iPlus service;
        private final String message;

        ShowMessageRunnable(RunSyncServiceFor110iPlus syncService, String text) {
            service = syncService;
            message = text;
        }

        @Override
        public void run() {
            service.activity.runOnUiThread(new MessageDialogRunnable(this, message));
        }
    }
