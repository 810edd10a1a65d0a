/*
 * Handles the result of a login attempt on the swimming detail screen. With stored credentials it
 * sets up the shared cloud session and API objects, then calls requestActivity or leaveActivity
 * depending on isSyncRequired. Without credentials, or on failure, it refreshes the page instead.
 */
package com.melridor.run.second.ui;

import android.content.Context;

import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

class AuthCallback implements LoginCallback
{
	final ActivityDetailForSwimmingActivity activity;
	
	AuthCallback(ActivityDetailForSwimmingActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onResult(boolean needsUpdate) 
	{
		if(RunUtils.hasLoginCredentials(activity))
		{
			// initialize GlobalState.userInfo
			if(GlobalState.sessionInfo == null)
				GlobalState.sessionInfo = new CloudConnection(activity);
			// The connection is created once and then reused, but its cookie is reset from the
			// stored AuthToken on every result; the cookie is empty when no token is saved.
			GlobalState.sessionInfo.setCookie(activity.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE).getString("AuthToken", ""));
			GlobalState.userInfo = new CloudApi(activity.shareHandler);
			
			if(activity.activity.isSyncRequired())
				GlobalState.userInfo.requestActivity(activity.activity.getActivityId());
			else
				GlobalState.userInfo.leaveActivity(activity.activity.getActivityId());
		}
		else
			activity.refreshPage(true,false);
	}

	@Override
	public void onFailure(int errorType, String message) 
	{
		activity.runOnUiThread(new RetryRunnable(this));
	}
}
