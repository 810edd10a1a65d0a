/*
 * Runs account registration off the main thread. It posts the email and password as JSON to the
 * current API's aaa/register path and reports through the owning AccountManager2. Unlike login it
 * saves nothing: a 200 only triggers notifyStatus, and other statuses map to errors as in
 * LoginThread.
 */
package com.melridor.run.second.cloud.login;

import android.app.Activity;
import android.os.Looper;

import com.talribex.config.EnvironmentConfig;
import com.melridor.run.second.util.RunUtils;

import org.json.JSONObject;

import tw.com.velrenia.net.AnyRestClient;

class RegisterThread extends Thread {
	final AccountManager2 accountManager;
    private final String account;
    private final String pwd;
	private final Activity activity;

    RegisterThread(AccountManager2 owner, Activity activity, String account, String pwd) {
        super();
        this.accountManager = owner;
        this.activity = activity;
        this.account = account;
        this.pwd = pwd;
    }

    public void run() {
        // Same Looper setup as LoginThread; the loop at the end keeps the thread alive.
        Looper.prepare();
        try {
            // The client takes the manager's context field while the User-Agent uses the activity
            // passed in; register sets both to the same activity.
            AnyRestClient mClient = new AnyRestClient(accountManager.context);
            mClient.initialize(EnvironmentConfig.getAccountsUrl(accountManager.context));
            mClient.addHeader("User-Agent", AccountManager2.getUserAgent(activity, "MelriDor Fit"));
            mClient.SetTimeout(120);

            JSONObject messageObject = new JSONObject();
            String URI = accountManager.currentApiPrefix + "aaa/register";
            messageObject.put("username", account);
            messageObject.put("password", pwd);
            mClient.post(URI, messageObject.toString());

            int statusCode = mClient.getHttpStatusCode();
            if (accountManager.context != null) {
                RunUtils.logHttpStatus(accountManager.context, String.format("doRegister, %d", statusCode));
            }
            if (statusCode == 200) {
                // Success carries no gid and validated false, so the listener sees
                // onResult(false).
                accountManager.notifyStatus("", false);
            } else if (statusCode == 403) {
                // A non-JSON 403 body throws and is reported as 1576.
                JSONObject messageObject403 = new JSONObject(mClient.getBody());
                accountManager.notifyError(statusCode, messageObject403.optString("message"));
            }  else if (statusCode == 301 || statusCode == 302) {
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
