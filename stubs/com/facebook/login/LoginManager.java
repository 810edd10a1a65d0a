// Stand-in for com.facebook.login.LoginManager (Facebook SDK 4.x). It answers as Facebook would
// for the account set with setTestAccount (granting what is asked) and cancels when none is set.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A login started with logInWith*Permissions starts no Activity. It finishes once, either when a
 * CallbackManager this manager was registered on gets onActivityResult(64206, ...) (the real
 * return path) or, failing that, on the main looper; the outcome goes to the FacebookCallback
 * registered through registerCallback. On success the new token becomes the current one, so
 * AccessTokenTrackers see it too. RESULT_CANCELED on the 64206 path also cancels.
 */
public final class LoginManager {
    private static final int LOGIN_REQUEST_CODE = 64206;

    private static LoginManager instance;
    private static String accountUserId;
    private static String accountToken;

    private FacebookCallback<LoginResult> callback;
    private PendingLogin pending;

    private static final class PendingLogin {
        final List<String> permissions;
        final FacebookCallback<LoginResult> callback;

        PendingLogin(Collection<String> permissions, FacebookCallback<LoginResult> callback) {
            this.permissions = new ArrayList<>(permissions);
            this.callback = callback;
        }
    }

    private LoginManager() {
    }

    /**
     * Sets the Facebook account that the next logins sign in as; a null or empty userId means
     * there is none, and logins are cancelled.
     */
    public static synchronized void setTestAccount(String userId, String token) {
        boolean set = userId != null && !userId.isEmpty();
        if (set && (token == null || token.isEmpty())) {
            throw new IllegalArgumentException("an account needs a token");
        }
        accountUserId = set ? userId : null;
        accountToken = set ? token : null;
    }

    public static synchronized LoginManager getInstance() {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException(
                    "The SDK has not been initialized, call FacebookSdk.sdkInitialize() first.");
        }
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager,
            final FacebookCallback<LoginResult> callback) {
        if (callbackManager == null) {
            throw new FacebookException("Unexpected CallbackManager, use CallbackManager.Factory.create().");
        }
        synchronized (this) {
            this.callback = callback;
        }
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                PendingLogin p = takePending(null);
                if (p == null) {
                    return false;
                }
                finish(p, resultCode, callback);
                return true;
            }
        });
    }

    public void logOut() {
        // Only the token is cleared; the SDK's logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        for (String permission : nonNull(permissions)) {
            if (isPublishPermission(permission)) {
                throw new FacebookException("Cannot pass a publish or manage permission (" + permission
                        + ") to a request for read authorization");
            }
        }
        startLogin(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        for (String permission : nonNull(permissions)) {
            if (!isPublishPermission(permission)) {
                throw new FacebookException("Cannot pass a read permission (" + permission
                        + ") to a request for publish authorization");
            }
        }
        startLogin(activity, permissions);
    }

    private static Collection<String> nonNull(Collection<String> permissions) {
        return permissions == null ? new ArrayList<String>() : permissions;
    }

    private static boolean isPublishPermission(String permission) {
        // The SDK also counts ads_management, create_event and rsvp_event as publish permissions;
        // here they pass as read.
        return permission != null && (permission.startsWith("publish") || permission.startsWith("manage"));
    }

    private void startLogin(Activity activity, Collection<String> permissions) {
        if (activity == null) {
            throw new FacebookException("Cannot log in without an Activity.");
        }
        final PendingLogin login;
        synchronized (this) {
            login = new PendingLogin(nonNull(permissions), callback);
            pending = login;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (takePending(login) != null) {
                    finish(login, Activity.RESULT_OK, login.callback);
                }
            }
        });
    }

    /** Takes the open login (only if it is {@code expected}, when that is given). */
    private synchronized PendingLogin takePending(PendingLogin expected) {
        PendingLogin p = pending;
        if (p == null || (expected != null && p != expected)) {
            return null;
        }
        pending = null;
        return p;
    }

    private static void finish(PendingLogin login, int resultCode,
            FacebookCallback<LoginResult> callback) {
        String userId;
        String token;
        synchronized (LoginManager.class) {
            userId = accountUserId;
            token = accountToken;
        }
        if (resultCode == Activity.RESULT_CANCELED || userId == null) {
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }

        // A token of the same user keeps what it had; the asked permissions are added.
        Set<String> granted = new LinkedHashSet<>();
        AccessToken previous = AccessToken.getCurrentAccessToken();
        if (previous != null && userId.equals(previous.getUserId())) {
            granted.addAll(previous.getPermissions());
        }
        granted.addAll(login.permissions);
        AccessToken newToken = new AccessToken(token, userId, granted);
        AccessToken.setCurrentAccessToken(newToken);

        if (callback != null) {
            Set<String> recentlyGranted = new LinkedHashSet<>(login.permissions);
            recentlyGranted.retainAll(newToken.getPermissions());
            callback.onSuccess(new LoginResult(newToken, recentlyGranted));
        }
    }
}
