/*
 * Second-button handler of the dialog built by ConnectionCheckRunnable. It dismisses and clears
 * the stored dialog, then opens the environment confirmation dialog.
 */
package com.melridor.run.second.ui;

import android.view.View;

class RetryDialogCancelListener implements View.OnClickListener {
    final ConnectionCheckRunnable parent;

    RetryDialogCancelListener(ConnectionCheckRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        if (parent.activity.dialog != null) {
            parent.activity.dialog.dismiss();
            parent.activity.dialog = null;
        }
        parent.activity.showEnvConfirmDialog();
    }

}
