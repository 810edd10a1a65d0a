/*
 * Checks email and password input, starts background threads that register or log in against the
 * accounts service, and keeps the resulting session in the "CurrentAccount" shared preferences.
 * register, login and loginWithSocialNetwork each overwrite the context and listener fields before
 * starting a thread. The threads read those fields back to build their REST client and report
 * through notifyStatus and notifyError. The getters read the same preference file, and
 * clearAccount wipes it. Helper methods build the User-Agent header and pull the auth cookie out
 * of response headers.
 */
package com.melridor.run.second.cloud.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.melridor.run.second.R;
import com.melridor.run.second.auth.account.SocialLoginManager;
import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.melridor.run.second.data.HealthDataDao;
import com.melridor.run.second.data.UserAccount;
import com.melridor.run.second.util.GlobalState;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AccountManager2 {
    /**
     * Shared with the thread started by the latest entry-point call, which reads it when it runs
     * rather than when it is created.
     */
    Context context;

    // notify file
    private AuthCallbacks.LoginCallback listener;
    /**
     * Reports success, but the listener receives only the validated flag; result is not passed on.
     */
    public void notifyStatus(String result, boolean validated) {
        if (listener != null) {
            listener.onResult(validated);
        }
    }
    public void notifyError(int statuscode, String data) {
        if (listener != null) {
            listener.onFailure(statuscode, data);
        }
    }
    /**
     * Null gives false at once; otherwise matches() requires the whole sequence to fit Android's
     * EMAIL_ADDRESS pattern, so an address followed by extra text fails.
     */
    public final static boolean isValidEmail(CharSequence target) {
        return target == null ? false : android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    // register
    public void register(Activity activity, String account, String pwd, AuthCallbacks.LoginCallback callback) {
        context = activity;
        listener = callback;

        // Email is checked before length, so a bad address with a short password reports only
        // 1570; pwd must not be null because its length is read directly.
        if (!isValidEmail(account)) {
            notifyError(1570, null);
        } else if (pwd.length() < 8) {
            notifyError(1571, null);
        } else {
            // The thread reports back through this instance's notify methods, using the listener
            // stored above.
            new RegisterThread(this, activity, account, pwd).start();
        }
    }

    /**
     * Writes an account-history entry through the DAO, stamped with the current epoch
     * milliseconds; it uses the context field, so a login call must have set it first.
     */
    void saveAccountRecord(String account, String pwd, int gid) {
        HealthDataDao mHealthDataDao = new HealthDataDao(context);
        mHealthDataDao.open();
        UserAccount user = new UserAccount();
        user.setUserName(account);
        user.setPassword(pwd);
        user.setGidAndAvatar(context, gid);
        user.setLastUpdateTime(new Date().getTime());
        mHealthDataDao.saveAccountHistory(user);
    }

    // login with username and password
    public void login(Context context, String user, String pwd, AuthCallbacks.LoginCallback callback) {
        this.context = context;
        this.listener = callback;

        // Same validation order and error codes as register.
        if (!isValidEmail(user)) {
            notifyError(1570, null);
        } else if (pwd.length() < 8) {
            notifyError(1571, null);
        } else {
            new LoginThread(this, context, user, pwd).start();
        }
    }

    /**
     * No input checks here: messageObject is the ready-made JSON request body and is posted
     * unchanged.
     */
    public void loginWithSocialNetwork(Context context, String messageObject, AuthCallbacks.LoginCallback callback) {
        this.context = context;
        this.listener = callback;
        new ThirdPartyLoginThread(this, context, messageObject).start();
    }

    /**
     * Clears the current account through SocialLoginManager first, then writes the email-account
     * session with isMelriDorAccount true and AuthToken holding the Set-Cookie value.
     */
    final void saveMelridorSession(Context context, String gid, String user, String pwd, String fullname, String showPhotoUrl, String COOKIE_HEADER_VALUE) {
        // clear current login information
        SocialLoginManager sm = new SocialLoginManager();
        sm.clearCurrentAccount(context);

        SharedPreferences sp = context.getSharedPreferences("CurrentAccount", 0);
        sp.edit().putBoolean("isMelriDorAccount", true).apply();
        sp.edit().putString("gid", gid).apply();
        sp.edit().putString("username", user).apply();
        sp.edit().putString("password", pwd).apply();
        sp.edit().putString("fullname", fullname).apply();
        sp.edit().putString("showPhotoUrl", showPhotoUrl).apply();
        sp.edit().putString("AuthToken", COOKIE_HEADER_VALUE).apply();
    }
    /**
     * Same layout as saveMelridorSession, but flags a non-email account and stores the social
     * request body in place of username and password.
     */
    final void saveThirdPartySession(Context context, String gid, String thirdPartyRequestBody, String fullname, String showPhotoUrl, String COOKIE_HEADER_VALUE) {
        // clear current login information
        SocialLoginManager sm = new SocialLoginManager();
        sm.clearCurrentAccount(context);

        SharedPreferences sp = context.getSharedPreferences("CurrentAccount", 0);
        sp.edit().putBoolean("isMelriDorAccount", false).apply();
        sp.edit().putString("gid", gid).apply();
        sp.edit().putString("thirdPartyRequestBody", thirdPartyRequestBody).apply();
        sp.edit().putString("fullname", fullname).apply();
        sp.edit().putString("showPhotoUrl", showPhotoUrl).apply();
        sp.edit().putString("AuthToken", COOKIE_HEADER_VALUE).apply();
    }

    /**
     * Defaults to false when nothing is stored, for example after clearAccount.
     */
    public boolean isMelridorAccount(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences("CurrentAccount", 0);
        return mPrefs.getBoolean("isMelriDorAccount", false);
    }
    /**
     * Falls back to the literal "username" when no name is stored, while the other getters fall
     * back to an empty string.
     */
    public String getUsername(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences("CurrentAccount", 0);
        return mPrefs.getString("username", "username");
    }
    public String getPassword(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences("CurrentAccount", 0);
        return mPrefs.getString("password", "");
    }
    public String getFullname(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences("CurrentAccount", 0);
        return mPrefs.getString("fullname", "");
    }
    public String getPhotoUrl(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences("CurrentAccount", 0);
        return mPrefs.getString("showPhotoUrl", "");
    }
    public String getThirdPartyRequestBody(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences("CurrentAccount", 0);
        return mPrefs.getString("thirdPartyRequestBody", "");
    }
    /**
     * Resets GlobalState.accountName and removes every key in CurrentAccount; commit writes
     * synchronously, unlike the apply calls used when saving.
     */
    public void clearAccount(Context context) {
        GlobalState.accountName = null;

        SharedPreferences  mPrefs = context.getSharedPreferences("CurrentAccount", 0);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.clear();
        editor.commit();
    }

    // Get User-Agent
    static String getUserAgent(Context context, String productName) throws PackageManager.NameNotFoundException {
        String model="";
        String user_agent = "";
        String OsVersion = "";
        String revision="";
        String Version="";
        String appBundle = "";
        String appName="";

        // Throws NameNotFoundException if the lookup fails; each calling thread catches it with
        // its general handler and reports 1576.
        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        appBundle = context.getApplicationContext().getPackageName();
        appName = context.getResources().getString(R.string.app_name);
        Version = pi.versionName;
        revision = String.valueOf(pi.versionCode);
        model = android.os.Build.MODEL;
        int level = android.os.Build.VERSION.SDK_INT;
        OsVersion = String.valueOf(level);
        int index = Version.length();//get short version first
        for(int i=0;i<Version.length();i++){
            if(Version.substring(i, i+1).equalsIgnoreCase(".")){
                index = i;
                break;
            }
        }
        // With productName "MelriDor Fit", SDK 23 and locale en_US this gives "GOLIFEHEALTH
        // MelriDor Fit <package> <model> <app name> r<versionCode> V<versionName> (23; en_US)".
        user_agent = "GOLIFEHEALTH " + productName + " " + appBundle + " " + model + " "
                + appName + " r" + revision + " V" + Version + " (" + OsVersion + "; " + Locale.getDefault().toString() + ")";
        return user_agent;
    }

    /**
     * Matches the header name case-insensitively and skips a null key. Only the first matching key
     * is used, and the last of its values is returned; with no match it returns null.
     */
    String findSetCookieHeader(Map<String, List<String>> headers) {
        List<String> cookieHeader = null;
        for (String key : headers.keySet()) {
            if (key != null && key.compareToIgnoreCase("Set-Cookie") == 0) {
                cookieHeader = headers.get(key);
                break;
            }
        }
        String COOKIE_HEADER_VALUE;
        if (cookieHeader != null) {
            COOKIE_HEADER_VALUE = cookieHeader.get(cookieHeader.size()-1);// parse the last value
        } else {
            COOKIE_HEADER_VALUE = null;
        }
        return COOKIE_HEADER_VALUE;
    }

    // URI utility
    final String legacyApiPrefix = "v20151123/";
    final String currentApiPrefix = "v20160311/";
}
