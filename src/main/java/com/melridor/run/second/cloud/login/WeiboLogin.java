/*
 * Starts a Weibo SSO authorisation using the app key, redirect URL and scope from string
 * resources. It forwards the activity result to the SsoHandler so that WeiboLoginListener receives
 * the outcome. login must come first; before it there is no handler, and handleActivityResult
 * reports 1575.
 */
package com.melridor.run.second.cloud.login;

import android.app.Activity;
import android.content.Intent;

import com.melridor.run.second.R;
import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

public class WeiboLogin {

    // Weibo variables
    @SuppressWarnings("UnusedDeclaration")
    SsoHandler ssoHandler;

    // Weibo APIs
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, intent);
        } else {
            notifyResult(1575, null);
        }
    }

    AuthCallbacks.LoginCallback listener;
    /**
     * Every result passed here goes to onFailure; success goes through SocialLoginManager instead.
     */
    public void notifyResult(int statuscode, String data) {
        if (listener != null) {
            listener.onFailure(statuscode, data);
        }
    }

    public void login(Activity activity, AuthCallbacks.LoginCallback callback) {
    	listener = callback;
        AuthInfo mAuthInfo = new AuthInfo(activity, activity.getString(R.string.weibo_app_key), activity.getString(R.string.weibo_redirect_url), activity.getString(R.string.weibo_scope));
        ssoHandler = new SsoHandler(activity, mAuthInfo);

        ssoHandler.authorize(new WeiboLoginListener(this, activity));
    }

}
