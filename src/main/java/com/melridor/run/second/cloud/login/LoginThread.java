/*
 * Runs the email/password login request off the main thread and reports the outcome through the
 * owning AccountManager2. It posts the username and password as JSON to the current API's
 * aaa/login path with a User-Agent header and then branches on the HTTP status. On 200 with a
 * Set-Cookie value it records account history, saves the session with the cookie as AuthToken and
 * reports success. A 403 forwards the server message and a 301/302 the redirect location; other
 * statuses and exceptions are reported as errors.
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

class LoginThread extends Thread {
    final AccountManager2 accountManager;
    private final String user;
    private final String pwd;
    private final Context context;

    LoginThread(AccountManager2 owner, Context context, String user, String pwd) {
        super();
        this.accountManager = owner;
        this.context = context;
        this.user = user;
        this.pwd = pwd;
    }

    public void run() {
        // Gives this worker thread a Looper; the loop call at the end blocks until that Looper is
        // quit, so the thread stays alive after the request.
        Looper.prepare();
        try {
            AnyRestClient mClient = new AnyRestClient(accountManager.context);
            mClient.initialize(EnvironmentConfig.getAccountsUrl(accountManager.context));
            mClient.addHeader("User-Agent", AccountManager2.getUserAgent(context, "MelriDor Fit"));
            mClient.SetTimeout(120);


            JSONObject messageObject = new JSONObject();
            String URI = accountManager.currentApiPrefix + "aaa/login";
            messageObject.put("username", user);
            messageObject.put("password", pwd);
            mClient.post(URI, messageObject.toString());

            int statusCode = mClient.getHttpStatusCode();
            if (accountManager.context != null) {
                RunUtils.logHttpStatus(accountManager.context, String.format("doLogin, %d", statusCode));
            }
            if (statusCode == 200) {
                Map<String, List<String>> headers = mClient.getHeaderFields();
                String COOKIE_HEADER_VALUE = accountManager.findSetCookieHeader(headers);
                // A missing or empty cookie reports 1576 before the body is parsed, and nothing is
                // saved.
                if (COOKIE_HEADER_VALUE == null || COOKIE_HEADER_VALUE.length() == 0) {
                    accountManager.notifyError(1576, "cannot get AuthToken");
                } else {
                    JSONObject messageObject200 = new JSONObject(mClient.getBody());
                    // gid arrives as a string and is parsed to int; a non-numeric value throws and
                    // is reported as 1576 by the catch.
                    accountManager.saveAccountRecord(user, pwd, Integer.valueOf(messageObject200.getString("gid")));
                    // fullname is read from the nested goose object; if that object is absent, an
                    // empty name is saved.
                    String serverCur = messageObject200.optJSONObject("goose") != null ? messageObject200.optJSONObject("goose").optString("fullname") : "";
                    accountManager.saveMelridorSession(context, messageObject200.getString("gid"), user, pwd, serverCur, messageObject200.optString("showPhotoUrl"), COOKIE_HEADER_VALUE);
                    // validated is true only for a non-zero validated field; a missing field reads
                    // as 0, giving false.
                    accountManager.notifyStatus(messageObject200.getString("gid"), messageObject200.optInt("validated",0) != 0);
                }
            } else if (statusCode == 403) {
                // A 403 body that is not JSON throws here and is reported as 1576 instead of 403.
                JSONObject messageObject403 = new JSONObject(mClient.getBody());
                accountManager.notifyError(statusCode, messageObject403.optString("message"));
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
