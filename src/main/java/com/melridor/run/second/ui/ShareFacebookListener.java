/*
 * Dialog button handler that starts the share activity with an ActivityID extra of 0 and then
 * dismisses the dialog it came from.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class ShareFacebookListener implements DialogInterface.OnClickListener {

  final Device790DetailActivity activity;
  
  ShareFacebookListener(Device790DetailActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Intent intent =
        new Intent(activity, FacebookShareActivity.class).putExtra("ActivityID",
            0);
    activity.startActivity(intent);
    dialog.dismiss();
  }
}
