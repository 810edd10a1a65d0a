// Stand-in for com.sina.weibo.sdk.auth.Oauth2AccessToken (Sina Weibo SDK): the uid, token and
// expiry parsed from a sign-in result Bundle (keys uid, access_token, expires_in in seconds).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class Oauth2AccessToken {
    private final String uid;
    private final String token;
    private final long expiresTime;

    private Oauth2AccessToken(String uid, String token, long expiresTime) {
        this.uid = uid;
        this.token = token;
        this.expiresTime = expiresTime;
    }

    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        // This stub reads no refresh_token from the Bundle, unlike the Weibo SDK class, which
        // keeps one.
        String uid = bundle.getString("uid", "");
        String token = bundle.getString("access_token", "");
        long expiresTime = 0;
        String expiresIn = bundle.getString("expires_in");
        if (expiresIn != null && !expiresIn.isEmpty()) {
            try {
                long seconds = Long.parseLong(expiresIn.trim());
                if (seconds > 0) {
                    expiresTime = System.currentTimeMillis() + seconds * 1000L;
                }
            } catch (NumberFormatException e) {
                expiresTime = 0;
            }
        }
        return new Oauth2AccessToken(uid, token, expiresTime);
    }

    /** True while there is a token that has not expired yet. */
    public boolean isSessionValid() {
        return !token.isEmpty() && expiresTime != 0 && System.currentTimeMillis() < expiresTime;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }
}
