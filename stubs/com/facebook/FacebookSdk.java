// Stand-in for the Facebook Android SDK 4.x entry point (com.facebook.FacebookSdk).
// Remembers the application context; the login stand-in refuses to run before this is called.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        // Null throws IllegalArgumentException; the SDK throws NullPointerException.
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }
}
