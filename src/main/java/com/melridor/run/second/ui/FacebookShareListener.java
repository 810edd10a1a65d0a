/*
 * Dialog button handler on the 820i detail screen. It opens the share activity with ActivityID 0
 * and then closes the dialog.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class FacebookShareListener implements DialogInterface.OnClickListener {
    final Device820iDetailActivity activity;

    FacebookShareListener(Device820iDetailActivity device820idetailactivity) {
        super();
        this.activity = device820idetailactivity;
        return;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        // ActivityID travels as an int extra, so the receiving screen has to read it with
        // getIntExtra.
        this.activity.startActivity((new Intent(this.activity, FacebookShareActivity.class)).putExtra("ActivityID", 0));
        dialoginterface.dismiss();
    }
}
