/*
 * Posted to the UI thread on login failure; refreshes the triathlon activity with (true, false).
 */
package com.melridor.run.second.ui;

class LoginFailureRunnable
implements Runnable
{
  final CloudLoginCallback callback;
  
  LoginFailureRunnable(CloudLoginCallback callback)
  {
    this.callback = callback;
  }
  
  @Override
  public void run()
  {
    callback.activity.refresh(true, false);
  }
}
