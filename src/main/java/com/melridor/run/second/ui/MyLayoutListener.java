package com.melridor.run.second.ui;

import android.view.ViewTreeObserver;

/**
 * Loads the static map image on a new thread once the placeholder has been laid out.
 */
class MyLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
  final TriathlonDetailActivity activity;
  /**
   * Read and set only on the UI thread, where layout callbacks arrive.
   */
  private boolean started;

  MyLayoutListener(TriathlonDetailActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onGlobalLayout()
  {
    // Fires on every global layout pass, so the image is only loaded on the first one.
    if (started) {
      return;
    }
    started = true;
    // The image is loaded off the UI thread. The listener stays registered, so the flag alone
    // stops a repeat.
    new Thread(activity.drawRouteTask).start();
  }
}
