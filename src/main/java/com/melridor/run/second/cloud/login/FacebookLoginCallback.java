/*
 * Receives the Facebook SDK login outcome for FacebookLoginHelper and turns it into a social-login
 * request. On success it checks that every requested read permission was just granted. It then
 * builds a JSON body with gid "-1", serviceProviderID "2" and the Facebook user ID and access
 * token, and hands it to SocialLoginManager.resetPassword with the helper's listener. Cancellation
 * reports 1567, SDK errors 1577, and missing permissions or JSON errors 1576, all through the
 * helper's notifyResult.
 */
package com.melridor.run.second.cloud.login;

import android.app.Activity;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.melridor.run.second.auth.account.SocialLoginManager;

import org.json.JSONException;
import org.json.JSONObject;

class FacebookLoginCallback implements FacebookCallback {

	private final Activity activity;
	final FacebookLoginHelper owner;

	FacebookLoginCallback(FacebookLoginHelper theOwner, Activity act) {
		owner = theOwner;
		activity = act;
	}

	@Override
	public void onSuccess(Object object) {
		// The raw FacebookCallback type delivers an Object, so the cast assumes the SDK passes a
		// LoginResult.
		LoginResult result = (LoginResult) object;
		handleLoginResult(result);
	}

    public void handleLoginResult(LoginResult result) {
        // For example, asking for email and user_friends but receiving only email reports 1576
        // with "Read permission not enough".
        if (owner.containsAllPermissions(owner.readPermissions, result.getRecentlyGrantedPermissions())) {
            try {
                JSONObject messageObject = new JSONObject();
                messageObject.put("gid", "-1");
                messageObject.put("serviceProviderID", "2");
                messageObject.put("serviceUID", result.getAccessToken().getUserId());
                messageObject.put("serviceAccessToken", result.getAccessToken().getToken());
                new SocialLoginManager().resetPassword(activity, messageObject.toString(), owner.listener);
            } catch (JSONException e) {
                owner.notifyResult(1576, e.toString());
            }
        } else {
            owner.notifyResult(1576, "Read permission not enough");
        }
    }

	@Override
	public void onCancel() { owner.notifyResult(1567, null); }

	@Override
	public void onError(FacebookException error) { owner.notifyResult(1577, error.toString()); }

}
