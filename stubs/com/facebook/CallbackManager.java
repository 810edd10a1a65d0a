// Stand-in for com.facebook.CallbackManager (Facebook SDK 4.x): routes Activity results, by
// request code, to the handlers the SDK registered on it (LoginManager registers 64206).
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManager {

    /** What the SDK registers for one request code. */
    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    public static final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    private CallbackManager() {
    }

    /** Used by the SDK stand-in (LoginManager) to attach itself to a request code. */
    public synchronized void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    /** Returns true when a handler for requestCode took the result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback;
        synchronized (this) {
            callback = callbacks.get(requestCode);
        }
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
