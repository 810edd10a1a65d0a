/*
 * Starts a Facebook login asking for the email and user_friends read permissions, and routes the
 * activity result back into the SDK. login must run before handleActivityResult, because it stores
 * the listener, initialises the SDK, creates the CallbackManager and registers a
 * FacebookLoginCallback on it. Without that, handleActivityResult has no manager and reports 1575.
 */
package com.melridor.run.second.cloud.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.melridor.run.second.auth.callback.AuthCallbacks;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FacebookLoginHelper {
    // Facebook variables
    private CallbackManager callbackManager;//create in initialization
    /**
     * Used both for the login request and for the permission check in FacebookLoginCallback.
     */
    final List<String> readPermissions = Arrays.asList("email", "user_friends");

    // Facebook APIs
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, intent);
        } else {
            notifyResult(1575, null);
        }
    }

    AuthCallbacks.LoginCallback listener;
    /**
     * Despite the name, every result passed here goes to onFailure; success goes through
     * SocialLoginManager instead.
     */
    public void notifyResult(int statuscode, String data) {
        if (listener != null) {
            listener.onFailure(statuscode, data);
        }
    }

    public void login(Activity activity, AuthCallbacks.LoginCallback callback) {
    	listener = callback;

        //Initialize the SDK before this
        FacebookSdk.sdkInitialize(activity);

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookLoginCallback(this, activity));

        // Ends any existing Facebook session before requesting a new login.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(activity, readPermissions);
    }

    /**
     * Returns true for an empty permissionAsk, and false as soon as any asked permission is absent
     * from permissionGot.
     */
    boolean containsAllPermissions(Collection<String> permissionAsk, Collection<String> permissionGot) {
        for(String perm : permissionAsk) {
            if (!permissionGot.contains(perm))
                return false;
        }
        return true;
    }

}
