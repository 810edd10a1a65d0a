/*
 * Posts a prepared social-network login body, unchanged, to the legacy API's
 * aaa/loginViaSocialNetwork path off the main thread, and reports through the owning
 * AccountManager2. On a 200 with a Set-Cookie value, it stores the body as thirdPartyRequestBody
 * together with the gid, fullname, photo URL and the cookie as AuthToken. Other statuses and
 * exceptions map to errors as in LoginThread.
 */
package com.melridor.run.second.cloud.login;

import android.content.Context;
import android.os.Looper;

import com.talribex.config.EnvironmentConfig;
import com.melridor.run.second.util.RunUtils;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

import tw.com.velrenia.net.AnyRestClient;

class ThirdPartyLoginThread extends Thread {
    final AccountManager2 accountManager;
    private final Context context;
    private final String thirdPartyBody;

    ThirdPartyLoginThread(AccountManager2 owner, Context context, String reqBody) {
        super();
        this.accountManager = owner;
        this.context = context;
        this.thirdPartyBody = reqBody;
    }

    @Override
    public void run() {
        // Same Looper setup as LoginThread; the loop at the end keeps the thread alive.
        Looper.prepare();
        try {
            AnyRestClient mClient = new AnyRestClient(accountManager.context);
            mClient.initialize(EnvironmentConfig.getAccountsUrl(accountManager.context));

            // Uses the legacy prefix, unlike login and register.
            String URI = accountManager.legacyApiPrefix + "aaa/loginViaSocialNetwork";
            mClient.SetTimeout(120);
            mClient.addHeader("User-Agent", AccountManager2.getUserAgent(context, "MelriDor Fit"));
            mClient.post(URI, thirdPartyBody);
            int statusCode = mClient.getHttpStatusCode();
            if (accountManager.context != null) {
                RunUtils.logHttpStatus(accountManager.context, String.format("doLoginThirdParty, %d", statusCode));
            }
            if (statusCode == 200) {
                Map<String, List<String>> headers = mClient.getHeaderFields();
                String COOKIE_HEADER_VALUE = accountManager.findSetCookieHeader(headers);
                if (COOKIE_HEADER_VALUE == null || COOKIE_HEADER_VALUE.length() == 0) {
                    // A missing or empty cookie reports 1576 and no session is saved.
                    accountManager.notifyError(1576, "cannot get cookie");
                } else {
                    JSONObject userObj200 = new JSONObject(mClient.getBody());
                    String serverCur = userObj200.optJSONObject("goose") != null ? userObj200.optJSONObject("goose").optString("fullname") : "";
                    // No account-history entry is written here, unlike LoginThread.
                    accountManager.saveThirdPartySession(context, userObj200.getString("gid"), thirdPartyBody, serverCur, userObj200.optString("showPhotoUrl"), COOKIE_HEADER_VALUE);
                    // Success always reports validated true; the body's validated field is not
                    // read.
                    accountManager.notifyStatus(userObj200.getString("gid"), true);
                }
            } else if (statusCode == 403) {
                // A non-JSON 403 body throws and is reported as 1576.
                JSONObject userObj403 = new JSONObject(mClient.getBody());
                accountManager.notifyError(statusCode, userObj403.optString("message"));
            } else if (statusCode == 301 || statusCode == 302) {
                String location = RunUtils.getRedirectLocation(mClient);
                accountManager.notifyError(statusCode, "RedirectedUrl:" + location);
            } else {
                accountManager.notifyError(statusCode, null);
            }
        } catch (Exception e) {
            // JSON or network error
            accountManager.notifyError(1576, e.toString());
        }
        Looper.loop();
    }
}
