// Stand-in for com.sina.weibo.sdk.auth.AuthInfo (Sina Weibo SDK): the app a sign-in is made for;
// only the app key is kept, since nothing here reads the redirect URL or scope.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    private final String appKey;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        this.appKey = appKey;
    }

    /** Read by SsoHandler, which refuses to sign in without an app key. */
    public String getAppKey() {
        return appKey;
    }
}
