// Stand-in for com.facebook.AccessTokenTracker (Facebook SDK 4.x): starts tracking when created
// and is told each time AccessToken's current token changes, until stopTracking().
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> tracking = new ArrayList<>();

    protected AccessTokenTracker() {
        // Unlike the SDK, no check that FacebookSdk was initialized.
        synchronized (tracking) {
            tracking.add(this);
        }
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
            AccessToken currentAccessToken);

    public void stopTracking() {
        synchronized (tracking) {
            tracking.remove(this);
        }
    }

    static void dispatch(AccessToken oldToken, AccessToken newToken) {
        List<AccessTokenTracker> snapshot;
        synchronized (tracking) {
            snapshot = new ArrayList<>(tracking);
        }
        for (AccessTokenTracker tracker : snapshot) {
            tracker.onCurrentAccessTokenChanged(oldToken, newToken);
        }
    }
}
