/*
 * Posted to the UI thread by the share callback's failure path, and reports the share as failed on
 * that callback's screen.
 */
package com.melridor.run.second.ui;

class FacebookShareErrorRunnable implements Runnable {
    final FacebookShareCallback callback;

    FacebookShareErrorRunnable(FacebookShareCallback facebooksharecallback)
    {
        super();
        callback = facebooksharecallback;
    }

    @Override
    public void run()
    {
        callback.activity.onShareFailure();
    }
}
