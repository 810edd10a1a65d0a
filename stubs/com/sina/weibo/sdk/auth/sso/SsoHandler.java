// Stand-in for com.sina.weibo.sdk.auth.sso.SsoHandler (Sina Weibo SDK). It answers as Weibo would
// for the account set with setTestAccount and cancels when none is set.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * authorize() starts no Activity. The sign-in finishes once, either when authorizeCallBack gets
 * the SSO request code 32973 (the real return path; RESULT_CANCELED cancels) or, failing that,
 * on the main looper. Success hands the listener a Bundle with uid, access_token and expires_in;
 * an AuthInfo without an app key fails with a WeiboException.
 */
public class SsoHandler {
    private static final int SSO_REQUEST_CODE = 32973;
    /** Lifetime, in seconds, of the tokens this stand-in issues: 30 days. */
    private static final long TOKEN_LIFETIME_SECONDS = 30L * 24 * 60 * 60;

    private static String accountUid;
    private static String accountToken;

    private final Activity activity;
    private final AuthInfo authInfo;
    private WeiboAuthListener pending;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        if (activity == null || authInfo == null) {
            throw new IllegalArgumentException("activity and authInfo must not be null");
        }
        this.activity = activity;
        this.authInfo = authInfo;
    }

    /**
     * Sets the Weibo account that the next sign-ins answer with; a null or empty uid means there
     * is none, and sign-ins are cancelled.
     */
    public static synchronized void setTestAccount(String uid, String token) {
        boolean set = uid != null && !uid.isEmpty();
        if (set && (token == null || token.isEmpty())) {
            throw new IllegalArgumentException("an account needs a token");
        }
        accountUid = set ? uid : null;
        accountToken = set ? token : null;
    }

    public void authorize(final WeiboAuthListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        synchronized (this) {
            pending = listener;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (take(listener)) {
                    finish(listener, Activity.RESULT_OK);
                }
            }
        });
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != SSO_REQUEST_CODE) {
            return;
        }
        WeiboAuthListener listener;
        synchronized (this) {
            listener = pending;
        }
        if (listener != null && take(listener)) {
            finish(listener, resultCode);
        }
    }

    private synchronized boolean take(WeiboAuthListener expected) {
        if (pending != expected) {
            return false;
        }
        pending = null;
        return true;
    }

    private void finish(WeiboAuthListener listener, int resultCode) {
        String uid;
        String token;
        synchronized (SsoHandler.class) {
            uid = accountUid;
            token = accountToken;
        }
        if (authInfo.getAppKey() == null || authInfo.getAppKey().isEmpty()) {
            listener.onWeiboException(new WeiboException("The app key is missing from AuthInfo"));
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED || uid == null || activity.isFinishing()) {
            listener.onCancel();
            return;
        }
        Bundle values = new Bundle();
        values.putString("uid", uid);
        values.putString("access_token", token);
        values.putString("expires_in", String.valueOf(TOKEN_LIFETIME_SECONDS));
        listener.onComplete(values);
    }
}
