package com.melridor.run.second.ui;

import android.view.ViewTreeObserver;

class SwimmingLayoutListener
  implements ViewTreeObserver.OnGlobalLayoutListener
{
  final ActivityDetailForSwimmingActivity activity;
  private boolean started;
  
  SwimmingLayoutListener(ActivityDetailForSwimmingActivity parent)
  {
    this.activity = parent;
  }
  
  @Override
  public void onGlobalLayout()
  {
    // Fires on every global layout pass, so the update runnable is only started on the first one.
    if (started) {
      return;
    }
    started = true;
    new Thread(activity.updateRunnable).start();
  }
}
