/*
 * Turns a Weibo authorisation outcome into a social-login request for SocialLoginManager. A
 * completed authorisation with a valid session yields a JSON body with gid "-1", serviceProviderID
 * "5" and the Weibo uid and token. That body is passed to resetPassword with WeiboLogin's
 * listener. A null bundle, an invalid session or a JSON error leads to 1576; cancellation reports
 * 1567 and SDK exceptions 1577.
 */
package com.melridor.run.second.cloud.login;

import android.app.Activity;
import android.os.Bundle;

import com.melridor.run.second.auth.account.SocialLoginManager;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import org.json.JSONException;
import org.json.JSONObject;

class WeiboLoginListener implements WeiboAuthListener {

    private final Activity activity;
    final WeiboLogin owner;

    WeiboLoginListener(WeiboLogin theOwner, Activity act) {
        owner = theOwner;
        activity = act;
    }

    @Override
    public void onComplete(Bundle values) {
        String remark = null;
        // Set only after the body is built, so a JSONException leaves it false and its message
        // becomes the 1576 remark; a null bundle or invalid session gives the remark "data fetch
        // error".
        boolean fetchOk = false;
        if (values != null) {
        // Get access token
            Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
        // Get uid
            if (accessToken.isSessionValid()) {
                try {
                    JSONObject messageObject = new JSONObject();
                    messageObject.put("gid", "-1");
                    messageObject.put("serviceProviderID", "5");
                    messageObject.put("serviceUID", accessToken.getUid());
                    messageObject.put("serviceAccessToken", accessToken.getToken());
                    fetchOk = true;
                    new SocialLoginManager().resetPassword(activity, messageObject.toString(), owner.listener);
                } catch (JSONException e) {
                    remark = e.toString();
                }
            }
        }
        if (!fetchOk) {
            owner.notifyResult(1576, remark==null ? "data fetch error" : remark);
        }
    }

    @Override
    public void onWeiboException(WeiboException error) {
        owner.notifyResult(1577, error.toString());
    }

    @Override
    public void onCancel() {
        owner.notifyResult(1567, null);
    }
}
