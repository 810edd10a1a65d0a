// Stand-in for com.facebook.AccessToken (Facebook SDK 4.x): the signed-in user's id, token and
// granted permissions, plus the process-wide "current" token that AccessTokenTrackers watch.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Set<String> permissions;

    public AccessToken(String token, String userId, java.util.Collection<String> permissions) {
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("token must not be empty");
        }
        if (userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("userId must not be empty");
        }
        this.token = token;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(
                permissions == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(permissions));
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Replaces the current token and tells every tracking AccessTokenTracker when it changed. */
    public static void setCurrentAccessToken(AccessToken newToken) {
        AccessToken old;
        synchronized (AccessToken.class) {
            old = current;
            current = newToken;
        }
        if (old != newToken) {
            // Trackers run at once on this thread; the SDK sends a local broadcast.
            AccessTokenTracker.dispatch(old, newToken);
        }
    }

    /**
     * Re-issues the current token on the main looper, as a refresh from the server would. A
     * token that was replaced or cleared in the meantime is left alone; with no token nothing
     * happens.
     */
    public static void refreshCurrentAccessTokenAsync() {
        final AccessToken atCall = getCurrentAccessToken();
        if (atCall == null) {
            return;
        }
        // No server request here, unlike the SDK's refresh.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getCurrentAccessToken() == atCall) {
                    setCurrentAccessToken(new AccessToken(atCall.token, atCall.userId, atCall.permissions));
                }
            }
        });
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
