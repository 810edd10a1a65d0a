/*
 * Handles the result of a cloud login for TriathlonDetailActivity. A failure, or a result when no
 * credentials are stored, refreshes the activity with (true, false). When credentials are stored,
 * it prepares the shared session and API client in GlobalState and then requests data for the
 * activity being shown.
 */
package com.melridor.run.second.ui;

import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

class CloudLoginCallback
implements AuthCallbacks.LoginCallback
{
  final TriathlonDetailActivity activity;
  
  CloudLoginCallback(TriathlonDetailActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onFailure(int code, String message)
  {
    // Failure is handed to the UI thread through LoginFailureRunnable.
    activity.runOnUiThread(new LoginFailureRunnable(this));
  }
  
  @Override
  public void onResult(boolean success)
  {
    // The success flag is never read; only stored credentials decide the branch.
    if (RunUtils.hasLoginCredentials(activity))
    {
      // The session is created once and reused on later logins.
      if (GlobalState.sessionInfo == null) {
        GlobalState.sessionInfo = new CloudConnection(activity);
      }
      // The cookie is reset on every result; a missing token gives "".
      GlobalState.sessionInfo.setCookie(activity.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
      // A new client replaces any earlier one each time and posts to activity.handler.
      GlobalState.userInfo = new CloudApi(activity.handler);
      // Activities that need syncing fetch the summary first; otherwise the comments are loaded
      // directly.
      if (activity.activityData.isSyncRequired()) {
        GlobalState.userInfo.requestActivity(activity.activityData.getActivityId());
      } else {
        GlobalState.userInfo.leaveActivity(activity.activityData.getActivityId());
      }
    }
    else
    {
      activity.refresh(true, false);
    }
  }
}
