/*
 * Dialog button handler that just dismisses the clicked dialog, whichever button fired it.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;

class DismissDialogListener
  implements android.content.DialogInterface.OnClickListener
{
  final ActivityTrackerUploadGPX gpx;
  
  DismissDialogListener(ActivityTrackerUploadGPX parent)
  {
    this.gpx = parent;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
  }
}
