/*
 * Turns access token changes into app broadcasts through FacebookManager. A null token always
 * reports failure. During the login flow, a token with all read permissions is packed with its
 * user id and token string into JSON and broadcast as success; otherwise failure is broadcast.
 * Outside the login flow, only a token missing publish permission reports failure, and a token
 * that has it sends nothing. FacebookManager.activity must be set, because the JSON keys come from
 * its resources.
 */
package com.melridor.run.second.social.facebook;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.melridor.run.second.R;

import org.json.JSONException;
import org.json.JSONObject;

class FacebookTokenTracker extends AccessTokenTracker {
	@Override
	protected void onCurrentAccessTokenChanged(AccessToken oldToken,
			AccessToken currentToken) {
		if (currentToken != null) {
			if (FacebookManager.loginFlow) {
				if (FacebookManager.hasPermissions(FacebookManager.readPermissions,
						currentToken.getPermissions())) {
					try {
						JSONObject json = new JSONObject();
						json.put(FacebookManager.activity.getString(R.string.key_facebook_id),
								currentToken.getUserId());
						json.put(FacebookManager.activity.getString(R.string.key_facebook_token),
								currentToken.getToken());

						// Success.
						FacebookManager.broadcast("com.melridor.run.Facebook_LOGIN_SUCCESS",
								json.toString());
					} catch (JSONException e) {
						// Building the JSON failed.
						FacebookManager.broadcast("com.melridor.run.Facebook_UNKNOW_ERROR",
								e.toString());
					}
				} else {
					//Permissions not granted.
					FacebookManager.broadcast("com.melridor.run.Facebook_GET_USER_FAILED", null);
				}
			} else {
				if (!FacebookManager.hasPermissions(FacebookManager.publishPermissions,
						currentToken.getPermissions())) {
					//The permissons not granted.
					FacebookManager.broadcast("com.melridor.run.Facebook_GET_USER_FAILED", null);
				}
			}
		} else {
			//No current access token.
			FacebookManager.broadcast("com.melridor.run.Facebook_GET_USER_FAILED", null);
		}
	}
}
