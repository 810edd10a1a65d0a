package com.melridor.run.second.ui;

import android.view.ViewTreeObserver;

/**
 * Loads the static map image on a new thread once the placeholder has been laid out.
 */
class MyLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
  final TriathlonDetailActivity activity;

  MyLayoutListener(TriathlonDetailActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onGlobalLayout()
  {
    new Thread(activity.drawRouteTask).start();
  }
}
