/*
 * Handles the login result before posting a comment on an activity. On failure it posts a refresh
 * runnable to the UI thread. On success it sets up the shared session and API in GlobalState and
 * submits a JSON body. That body holds the activity id as refID and the text typed in the comment
 * field as content.
 */
package com.melridor.run.second.ui;

import android.widget.EditText;

import com.melridor.run.second.R;
import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

import org.json.JSONObject;

class CommentPostCallback implements LoginCallback
{

    final ActivityCommentActivity activity;

    CommentPostCallback(ActivityCommentActivity activitycommentactivity)
    {
        super();
        activity = activitycommentactivity;
    }

    @Override
    public void onFailure(int i, String s)
    {
    	activity.runOnUiThread(new ActivityRefreshRunnable(this));

        
        
    }

    @Override
    public void onResult(boolean flag)
    {
        if(RunUtils.hasLoginCredentials(activity))
        {
            if(GlobalState.sessionInfo == null)
                GlobalState.sessionInfo = new CloudConnection(activity);
            // The cookie comes from the stored AuthToken, or is empty when none is stored. A new
            // CloudApi bound to this activity's handler replaces any earlier instance in
            // GlobalState.
            GlobalState.sessionInfo.setCookie(activity.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
            GlobalState.userInfo = new CloudApi(activity.handler);
            try
            {
                JSONObject jsonobject = new JSONObject();
                jsonobject.put("refID", activity.activityData.getActivityId());
                jsonobject.put("content", ((EditText)activity.findViewById(R.id.et_activitycomment)).getText().toString());
                GlobalState.userInfo.submitActivityData(activity.activityData.getActivityId(), jsonobject);
            }
            catch(Exception exception)
            {
                // Any exception while building or submitting the JSON falls back to a view
                // refresh, the same outcome as having no credentials.
                activity.refreshView(true, false);
            }
        } else
        {
        	activity.refreshView(true, false);
            
        }
    }
}
