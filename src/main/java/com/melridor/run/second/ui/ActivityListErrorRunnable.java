/*
 * Runs on the UI thread after a failed login and refreshes the list screen through the callback's
 * activity, using the same arguments as the no-credentials path.
 */
package com.melridor.run.second.ui;

class ActivityListErrorRunnable implements Runnable
{

    final ActivityListCallback callback;

    ActivityListErrorRunnable(ActivityListCallback activitylistcallback)
    {
        super();
        callback = activitylistcallback;
    }

    @Override
    public void run()
    {
        callback.activity.refreshList(true, false);
        
    }
}
