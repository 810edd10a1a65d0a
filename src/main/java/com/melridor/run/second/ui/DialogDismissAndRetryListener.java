package com.melridor.run.second.ui;

import android.view.View;

/**
 * Closes the register-success dialog and signs in again with the entered account.
 */
class DialogDismissAndRetryListener implements View.OnClickListener {
    final LoginActivityForZhrCN activity;

    DialogDismissAndRetryListener(LoginActivityForZhrCN activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // A second tap finds no dialog and only signs in again.
        if (activity.dialog != null) {
            activity.dialog.dismiss();
            activity.dialog = null;
        }
        // Signs in with the account fields as they were entered. No view is passed.
        activity.onMelriDorLoginClicked(null);
    }
}
