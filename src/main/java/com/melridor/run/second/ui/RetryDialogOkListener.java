/*
 * First-button handler of the dialog built by ConnectionCheckRunnable. It only dismisses the
 * stored dialog and clears the field, leaving the user on the login screen.
 */
package com.melridor.run.second.ui;

import android.view.View;

class RetryDialogOkListener implements View.OnClickListener {
    final ConnectionCheckRunnable parent;

    RetryDialogOkListener(ConnectionCheckRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        if (parent.activity.dialog != null) {
            parent.activity.dialog.dismiss();
            parent.activity.dialog = null;
        }
    }
}
