/*
 * "No" handler of the stop dialog: it dismisses the tracker's stop controller, resumes the session
 * through the start/resume handler, then closes the dialog.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;

class StopConfirmNoListener
  implements android.content.DialogInterface.OnClickListener
{
  final ConfirmStopRunnable parent;
  
  StopConfirmNoListener(ConfirmStopRunnable parent)
  {
    this.parent = parent;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    parent.tracker.stopController.dismiss();
    parent.tracker.onStatrandResumeClicked(null);
    dialog.dismiss();
  }
}
