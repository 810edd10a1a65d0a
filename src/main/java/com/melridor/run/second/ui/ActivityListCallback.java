/*
 * Reacts to the outcome of a login attempt made for the activity list screen. On failure it posts
 * an error runnable to the UI thread. On success it prepares the shared cloud connection and API
 * objects in GlobalState and requests records for the signed-in account.
 */
package com.melridor.run.second.ui;

import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

class ActivityListCallback implements LoginCallback
{

    final ListActivitiesActivity activity;

    ActivityListCallback(ListActivitiesActivity listactivitiesactivity)
    {
        super();
        activity = listactivitiesactivity;
    }

    @Override
    public void onFailure(int i, String s)
    {
        activity.runOnUiThread(new ActivityListErrorRunnable(this));
        
    }

    @Override
    public void onResult(boolean flag)
    {
        if(RunUtils.hasLoginCredentials(activity))
        {
            // The connection is created once and then reused. Its cookie is reset from the stored
            // AuthToken on every result, and becomes an empty string when no token is stored.
            if(GlobalState.sessionInfo == null)
                GlobalState.sessionInfo = new CloudConnection(activity);
            GlobalState.sessionInfo.setCookie(activity.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
            GlobalState.userInfo = new CloudApi(activity.handler);
            // A scrollCount of 0 means the first load. With no stored lastUpdateTime it fetches
            // 100 records from offset 0; otherwise it fetches only the updates since that time.
            // Any later scroll fetches 100 records from offset scrollCount.
            if(activity.scrollCount == 0)
            {
                String s = activity.getSharedPreferences("Cloud_API", 4).getString("lastUpdateTime", "");
                if(s.length() == 0)
                    GlobalState.userInfo.fetchRecordPage(RunUtils.getAccountGid(activity), 0, 100);
                else
                    GlobalState.userInfo.fetchUpdatesSince(RunUtils.getAccountGid(activity), s);
            } else
            {
                GlobalState.userInfo.fetchRecordPage(RunUtils.getAccountGid(activity), activity.scrollCount, 100);
            }
        } else
        {
            // Without stored credentials no request is made, and the list is refreshed directly
            // here rather than through runOnUiThread.
            activity.refreshList(true, false);
            
        }
    }
}
