/*
 * Click handler that dismisses the login screen's current dialog, if there is one, and clears the
 * field so later checks see no dialog.
 */
package com.melridor.run.second.ui;

import android.view.View;

class DismissDialogClickListener implements View.OnClickListener {
    final LoginActivityForZhrCN activity;

    DismissDialogClickListener(LoginActivityForZhrCN activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.dialog != null) {
            activity.dialog.dismiss();
            activity.dialog = null;
        }
    }
}
