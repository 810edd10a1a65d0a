/*
 * OK handler for the dialog variant with no detected apps. It only dismisses the dialog; the
 * stored owner runnable is not read by the click.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;

class AppDetectionNoneOkListener implements android.content.DialogInterface.OnClickListener {
    final AppDetectionDialogRunnable dialogOwner;

    AppDetectionNoneOkListener(AppDetectionDialogRunnable appdetectiondialogrunnable)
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
