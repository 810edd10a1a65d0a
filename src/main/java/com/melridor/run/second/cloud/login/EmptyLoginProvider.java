/*
 * Offers the same login and handleActivityResult entry points as the other login helpers, but both
 * bodies are empty, so calling them reports nothing to the callback.
 */
package com.melridor.run.second.cloud.login;

import android.app.Activity;
import android.content.Intent;

import com.melridor.run.second.auth.callback.AuthCallbacks;

public class EmptyLoginProvider {
    @SuppressWarnings("unused")
    private Activity activity;
    @SuppressWarnings("unused")
    private AuthCallbacks.LoginCallback listener;

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void login(Activity activity, AuthCallbacks.LoginCallback callback) {
    }

}
