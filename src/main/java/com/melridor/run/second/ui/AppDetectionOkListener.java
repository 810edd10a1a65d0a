/*
 * OK handler for the dialog variant that lists detected apps. It only dismisses the dialog, and
 * the stored owner runnable plays no part in the click.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;

class AppDetectionOkListener implements android.content.DialogInterface.OnClickListener {
    final AppDetectionDialogRunnable dialogOwner;

    AppDetectionOkListener(AppDetectionDialogRunnable appdetectiondialogrunnable)
    {
        super();
        dialogOwner = appdetectiondialogrunnable;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        dialoginterface.dismiss();
    }
}
