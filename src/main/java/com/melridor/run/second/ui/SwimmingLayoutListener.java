package com.melridor.run.second.ui;

import android.view.ViewTreeObserver;

class SwimmingLayoutListener
  implements ViewTreeObserver.OnGlobalLayoutListener
{
  final ActivityDetailForSwimmingActivity activity;
  
  SwimmingLayoutListener(ActivityDetailForSwimmingActivity parent)
  {
    this.activity = parent;
  }
  
  @Override
  public void onGlobalLayout()
  {
    // Fires on every global layout pass, so the update runnable can start on several threads over
    // the activity's life.
    new Thread(activity.updateRunnable).start();
  }
}
