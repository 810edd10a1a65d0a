/*
 * Cancelling the dialog acts like pressing back on the share screen, by delegating to
 * onBackPressed.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;

class FacebookShareCancelListener implements android.content.DialogInterface.OnCancelListener {
    final FacebookShareActivity activity;

    FacebookShareCancelListener(FacebookShareActivity facebooksharectivity)
    {
        super();
        activity = facebooksharectivity;
    }

    @Override
    public void onCancel(DialogInterface dialoginterface)
    {
        activity.onBackPressed();
    }
}
