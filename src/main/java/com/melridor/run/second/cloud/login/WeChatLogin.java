/*
 * notifyResult forwards a status code and message to the listener's onFailure when a listener is
 * set; login and onWeChatResponse have empty bodies.
 */
package com.melridor.run.second.cloud.login;

import android.app.Activity;

import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WeChatLogin {

    public void notifyResult(int statuscode, String data) {
        if (listener != null) {
            listener.onFailure(statuscode, data);
        }
    }

    @SuppressWarnings("unused")
    private Activity activity;
    private AuthCallbacks.LoginCallback listener;

    public void onWeChatResponse(BaseResp resp) {
    }

    public void login(Activity activity, AuthCallbacks.LoginCallback callback) {
    }
    
}
