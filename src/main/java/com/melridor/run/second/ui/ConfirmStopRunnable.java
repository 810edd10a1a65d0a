/*
 * Asks the user to confirm stopping a session. It calls the tracker's pause handler and builds a
 * yes/no dialog in the tracker's shared dialogBuilder field. It then posts ShowStopDialogRunnable
 * to the UI thread, which shows that dialog.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;

import com.melridor.run.second.R;

class ConfirmStopRunnable
  implements Runnable
{
		final ActivityTracker tracker;
	  
  	ConfirmStopRunnable(ActivityTracker parent)
  	{
  		this.tracker = parent;
  	}
  	
  	@Override
  	public void run()
  	{
  		tracker.onPasueClicked(null);
  		tracker.dialogBuilder = new AlertDialog.Builder(tracker);
  		// Not cancelable, so the user must choose a button.
  		tracker.dialogBuilder.setCancelable(false);
  		tracker.dialogBuilder.setMessage(tracker.getString(R.string.STRING_M10_MSG_STOP_CONFIRM));
  		tracker.dialogBuilder.setPositiveButton(tracker.getString(R.string.STRING_BUTTON_OK), new StopConfirmYesListener(this));
  		tracker.dialogBuilder.setNegativeButton(tracker.getString(R.string.STRING_BUTTON_NO), new StopConfirmNoListener(this));
  		tracker.runOnUiThread(new ShowStopDialogRunnable(this));
  	}
}
