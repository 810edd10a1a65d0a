/*
 * Dialog button handler that opens the activities list and finishes the detail screen, so pressing
 * back does not return to it.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class OpenActivitiesListener implements DialogInterface.OnClickListener {

  final Device790DetailActivity activity;

  OpenActivitiesListener(Device790DetailActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface arg0, int arg1) {

    activity.startActivity(new Intent(activity, MyActivitiesActivity.class));
    activity.finish();
  }
}
