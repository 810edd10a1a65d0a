package com.melridor.run.second.ui;

import android.view.ViewTreeObserver;

/**
 * Runs delayedRedraw on a new thread on the first global layout pass.
 */
class TrafficLayoutListener
implements ViewTreeObserver.OnGlobalLayoutListener
{
  final TrafficDetailActivity activity;
  private boolean started;
  
  TrafficLayoutListener(TrafficDetailActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onGlobalLayout()
  {
    // A layout pass can happen many times, so the thread is only started on the first one.
    if (started) {
      return;
    }
    started = true;
    new Thread(activity.delayedRedraw).start();
  }
}
