/*
 * Handles the login result before sharing an activity result to Facebook. On failure it reports
 * the share as failed on the UI thread. On success it prepares the shared session and API in
 * GlobalState, then submits the share text with a facebook broadcast field for the shared item.
 */
package com.melridor.run.second.ui;

import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

import org.json.JSONException;
import org.json.JSONObject;

class FacebookShareCallback implements LoginCallback {
    final FacebookShareActivity activity;

    FacebookShareCallback(FacebookShareActivity facebooksharectivity)
    {
        super();
        activity = facebooksharectivity;
    }

    @Override
    public void onFailure(int i, String s)
    {
        activity.runOnUiThread(new FacebookShareErrorRunnable(this));
    }

    @Override
    public void onResult(boolean flag)
    {

    	if(RunUtils.hasLoginCredentials(activity))
        {
            
        	if (GlobalState.sessionInfo == null)
                GlobalState.sessionInfo = new CloudConnection(activity);
            
        	// The cookie is taken from the stored AuthToken, or is empty when none is stored. The
        	// new CloudApi is bound to the share screen's handler.
        	GlobalState.sessionInfo.setCookie(activity.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));

            GlobalState.userInfo = new CloudApi(activity.handler);

            JSONObject jsonobject = new JSONObject();
            try
            {
                String s = activity.shareText.getText().toString();
                
            	if(s == null || s.length() == 0)
                    s = "";
                
                jsonobject.put("message", s);
                jsonobject.put("broadcast", "facebook");
            }
            catch(JSONException jsonexception) { }

            // The body is sent under the account gid and the shared item's activity id.
            GlobalState.userInfo.submitActivityResult(RunUtils.getAccountGid(activity), activity.sharedItem.getActivityId(), jsonobject);
        } else
        	activity.onShareFailure();
    }
}
