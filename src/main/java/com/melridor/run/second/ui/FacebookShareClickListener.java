/*
 * Dialog button that opens FacebookShareActivity with ActivityID 0, then dismisses the dialog and
 * leaves the detail screen open.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class FacebookShareClickListener implements DialogInterface.OnClickListener {
    final Device110iDetailActivity activity;

    FacebookShareClickListener(Device110iDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.startActivity(new Intent(this.activity, FacebookShareActivity.class).putExtra("ActivityID", 0));
        dialog.dismiss();
    }
}
