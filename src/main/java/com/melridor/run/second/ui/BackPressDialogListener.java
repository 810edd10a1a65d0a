/*
 * Dialog button handler that ignores which button was pressed and passes the click on to the
 * upload screen's back-press handling.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;

class BackPressDialogListener
  implements android.content.DialogInterface.OnClickListener
{
  final ActivityTrackerUploadGPX gpx;
  
  BackPressDialogListener(ActivityTrackerUploadGPX parent)
  {
    this.gpx = parent;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    gpx.onBackPressed();
  }
}
