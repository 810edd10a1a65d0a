/*
 * Shows one of two dialogs on the login screen depending on network availability. With a network,
 * it shows a non-cancelable custom dialog: the first button only closes it, and the second closes
 * it and opens the environment confirmation. Without a network, it shows a plain message dialog.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.util.RunUtils;

class ConnectionCheckRunnable implements Runnable {
    final LoginActivityForZhrCN activity;

    ConnectionCheckRunnable(LoginActivityForZhrCN activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (RunUtils.isNetworkAvailable(activity)) {
            AlertDialog.Builder db = new AlertDialog.Builder(activity);
            // Not cancelable, so the user has to leave through one of the two buttons.
            db.setCancelable(false);

            LayoutInflater inflater = activity.getLayoutInflater();
            View view = inflater.inflate(R.layout.dailog_login_message, null);
            ((TextView) view.findViewById(R.id.tv_login_dialog_msg)).setText(R.string.STRING_M0_3_1_MSG01);

            ((TextView) view.findViewById(R.id.tv_login_dialog_btn1)).setText(R.string.STRING_BUTTON_OK);
            ((TextView) view.findViewById(R.id.tv_login_dialog_btn1)).setOnClickListener(new RetryDialogOkListener(this));

            ((TextView) view.findViewById(R.id.tv_login_dialog_btn2)).setText(R.string.STRING_LOGIN_DIALOG_LOGIN_FAILED_BTN2);
            ((TextView) view.findViewById(R.id.tv_login_dialog_btn2)).setOnClickListener(new RetryDialogCancelListener(this));

            db.setView(view);
            // Kept in activity.dialog so that both button listeners can dismiss it and clear the
            // field.
            activity.dialog = db.create();
            // Showing is skipped for a finishing activity, but the dialog is still created and
            // stored.
            if (!activity.isFinishing()) {
                activity.dialog.show();
            }
        } else {
            // This dialog is not stored in activity.dialog, so the button listeners never touch
            // it.
            if (!activity.isFinishing()) {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.STRING_M1_1_NO_INTERNET)
                        .setOnCancelListener(null)
                        .show();
            }
        }
    }

}
