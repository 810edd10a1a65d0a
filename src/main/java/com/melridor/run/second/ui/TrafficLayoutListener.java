package com.melridor.run.second.ui;

import android.view.ViewTreeObserver;

/**
 * Runs delayedRedraw on a new thread every time a global layout pass happens.
 */
class TrafficLayoutListener
implements ViewTreeObserver.OnGlobalLayoutListener
{
  final TrafficDetailActivity activity;
  
  TrafficLayoutListener(TrafficDetailActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onGlobalLayout()
  {
    // A layout pass can happen many times, and each one starts a separate thread.
    new Thread(activity.delayedRedraw).start();
  }
}
