/*
 * "Yes" handler of the stop dialog: it marks the tracker as not started, ends the session through
 * the service binder, opens the upload screen and closes the dialog.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class StopConfirmYesListener
  implements android.content.DialogInterface.OnClickListener
{
  final ConfirmStopRunnable parent;
  
  StopConfirmYesListener(ConfirmStopRunnable parent)
  {
    this.parent = parent;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    parent.tracker.started = false;
    parent.tracker.exitOnResume = true;
    // Relies on trackerBinder, which TrackerServiceConnection assigns when the service connects.
    parent.tracker.trackerBinder.finishSession(parent.tracker.trackerListener);
    parent.tracker.startActivity(new Intent(parent.tracker, ActivityTrackerUploadGPX.class));
    dialog.dismiss();
  }
}
