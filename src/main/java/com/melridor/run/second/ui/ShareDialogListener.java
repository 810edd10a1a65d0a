/*
 * Dialog button handler that opens the sharing screen with an ActivityID extra of 0, then finishes
 * the upload screen so it leaves the back stack.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class ShareDialogListener
  implements android.content.DialogInterface.OnClickListener
{
  final ActivityTrackerUploadGPX gpx;
  
  ShareDialogListener(ActivityTrackerUploadGPX parent)
  {
    this.gpx = parent;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    gpx.startActivity(new Intent(gpx, FacebookShareActivity.class).putExtra("ActivityID", 0));
    gpx.finish();
  }
}
