/*
 * Shows the stop dialog that ConfirmStopRunnable built, and skips it if the builder is null or the
 * tracker is finishing.
 */
package com.melridor.run.second.ui;

class ShowStopDialogRunnable
  implements Runnable
{
  final ConfirmStopRunnable parent;
  
  ShowStopDialogRunnable(ConfirmStopRunnable parent)
  {
    this.parent = parent;
  }
  
  @Override
  public void run()
  {
    if ((parent.tracker.dialogBuilder != null) && (!parent.tracker.isFinishing())) {
      parent.tracker.dialogBuilder.show();
    }
  }
}
