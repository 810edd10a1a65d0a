/*
 * Handles account sign-in. Email registration, login and reset each go through a new
 * AccountManager2, social logins go by provider to a newly built helper, and the local account
 * history is read through HealthDataDao. Each of these login and email flows reports its outcome
 * through the caller's LoginCallback, not through a return value. The helper fields hold only the
 * latest instance of each kind, and the getters expose them. Two private checks combine device
 * connectivity with the stored mobile-data consent to give either a pass or a coded failure.
 */
package com.melridor.run.second.auth.account;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;
import com.melridor.run.second.auth.callback.AuthCallbacks.ResultCallback;
import com.melridor.run.second.auth.callback.ResultCodes;
import com.melridor.run.second.cloud.login.AccountManager2;
import com.melridor.run.second.cloud.login.EmptyLoginProvider;
import com.melridor.run.second.cloud.login.FacebookLoginHelper;
import com.melridor.run.second.cloud.login.WeChatLogin;
import com.melridor.run.second.cloud.login.WeiboLogin;
import com.melridor.run.second.data.HealthDataDao;
import com.melridor.run.second.data.UserAccount;
import com.melridor.run.second.util.RunUtils;

import java.util.ArrayList;

/**
 * 社交登入管理系統
 * 統籌 Facebook、微博、QQ、微信的登入流程，
 * 以及 Email 帳號登入與本機帳號歷史管理。
 * 提供網路狀態檢查。
 */
public class SocialLoginManager {
    /**
     * Each of these five fields starts null and gets a new instance on every matching call, which
     * drops the previous one, so a getter returns null until its login has run and after that
     * shows only the latest attempt.
     */
    private FacebookLoginHelper facebookLogin;
    private WeiboLogin weiboLogin;
    private EmptyLoginProvider qqLogin;
    private WeChatLogin wechatLogin;
    private AccountManager2 emailAccount;
    
    /**
     * 檢查當前網路可達性
     * 在設備上查詢網路管理器已確保可以使用特定網絡
     * @param ctx             上下文將用於檢索設備信息
     * @param loginCallback   如果網路不可用，將通知錯誤
     * @return 網路可達性狀態
     */
    private boolean checkNetworkForLogin(Activity ctx, final LoginCallback loginCallback) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isWifiConn = wifiInfo != null && wifiInfo.isConnected();

        // WiFi passes without looking at the mobile-data consent, so a device connected on both
        // transports always passes.
        if (isWifiConn) {
            return true; // WIFI
        } else if (mobileInfo != null && mobileInfo.isConnected()) {
            if (NetworkUtils.isMobileNetworkAllowed(ctx)) {
                return true;
            } else {
                // A false return means the callback has already received the failure code with a
                // null message, so the caller only needs to stop.
                loginCallback.onFailure(ResultCodes.MOBILE_NETWORK_NOT_ALLOWED, null);
                return false;
            }
        } else { // No Network Activity.
            loginCallback.onFailure(ResultCodes.NETWORK_UNAVAILABLE, null);
            return false;
        }
    }

    /**
     * Makes the same decision as checkNetworkForLogin but reports failures to a ResultCallback; if
     * the rules change, both methods must change together.
     */
    private boolean checkNetworkForProvider(Activity ctx, final ResultCallback resultCallback) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isWifiConn = wifiInfo != null && wifiInfo.isConnected();

        if (isWifiConn) {
            return true;
        } else if (mobileInfo != null && mobileInfo.isConnected()) {
            if (NetworkUtils.isMobileNetworkAllowed(ctx)) {
                return true;
            } else {
                resultCallback.onFailure(ResultCodes.MOBILE_NETWORK_NOT_ALLOWED, null);
                return false;
            }
        } else { // No Network Activity.
            resultCallback.onFailure(ResultCodes.NETWORK_UNAVAILABLE, null);
            return false;
        }
    }

    public SocialLoginManager() { }

    /** 支援的社交登入供應商 */
    public enum SocialProvider {
        Facebook,
        Weibo,
        QQ,
        WeChat,
    };
    
    /**
     * 註冊 Email 帳號
     * @param ctx          上下文將用於檢索設備信息
     * @param emailAddress 申請註冊帳號的電子郵件地址
     * @param password     登入密碼
     * @param password2    確認登入密碼
     * @param callback     註冊結果
     */
    public void registerEmail(Activity ctx,
                               final String emailAddress,
                               final String password,
                               final String password2,
                               final LoginCallback callback) {
        // password.equals throws NullPointerException when password is null; on a mismatch no
        // AccountManager2 is created and emailAccount keeps its earlier value.
        if (password.equals(password2)) {
            emailAccount = new AccountManager2();
            emailAccount.register(ctx, emailAddress, password, callback);
        } else {
            callback.onFailure(ResultCodes.PASSWORD_MISMATCH, "PASSWORD_NOT_THE_SAME");
        }
    }
    
    /**
     * 執行 Email 與密碼登入
     * @param ctx         上下文將用於檢索設備信息
     * @param username    登入用戶所使用之電子郵件地址
     * @param password    登入密碼
     * @param callback    登入結果
     */
    public void loginEmail(Activity ctx,
                            final String username,
                            final String password,
                            final LoginCallback callback) {
        emailAccount = new AccountManager2();
        emailAccount.login(ctx, username, password, callback);
    }
    
    /**
     * 重置密碼
     * @param ctx          上下文將用於檢索設備信息
     * @param email        登入用戶所使用之電子郵件地址
     * @param callback     重置的結果
     */
    public void resetPassword(Activity ctx,
                                       final String email,
                                       final LoginCallback callback) {
        emailAccount = new AccountManager2();
        // The email is passed to loginWithSocialNetwork as its only input, and the caller learns
        // the outcome only through callback.
        emailAccount.loginWithSocialNetwork(ctx, email, callback);
    }
    
    public FacebookLoginHelper getFacebookLogin() { return facebookLogin; }
    
    public WeiboLogin getWeiboLogin() { return weiboLogin; }
       
    public EmptyLoginProvider getQqLogin() { return qqLogin; }
    
    public WeChatLogin getWechatLogin() { return wechatLogin; }

    /**
     * 執行社交帳號登入流程
     * 不同帳號供應商使用不同的認證過程
     * @param socialProvider   社交網絡類型
     * @param ctx              上下文將用於檢索設備信息
     * @param callback         登入結果
     */
    public void loginWithProvider(SocialProvider socialProvider,
                                   Activity ctx,
                                   final LoginCallback callback) {
        
        // A null socialProvider makes this switch throw NullPointerException. Each case builds a
        // new helper, stores it in its field for the getters, then starts that helper's login with
        // the same callback.
        switch (socialProvider) {
            case Facebook:
                facebookLogin = new FacebookLoginHelper();
                facebookLogin.login(ctx, callback);
                break;
            case Weibo:
                weiboLogin = new WeiboLogin();
                weiboLogin.login(ctx, callback);
                break;
            case QQ:
                qqLogin = new EmptyLoginProvider();
                qqLogin.login(ctx, callback);
                break;
            case WeChat: {
                // Both RunUtils fields are static, so these writes change state for the whole
                // process: any earlier WeChat response is cleared before the new attempt starts.
                RunUtils.securityScanDone = true;
                RunUtils.weChatResp = null;
                // 初始化 WeChat 登入處理器
                wechatLogin = new WeChatLogin();
                // 執行微信登入
                wechatLogin.login(ctx, callback);
            } break;
            default:
                // Not reached with the four current constants; it reports UNSUPPORTED_PROVIDER
                // (1574) only if a constant is added without a matching case.
                callback.onFailure(ResultCodes.UNSUPPORTED_PROVIDER, null);
        }
    }
    
    /**
     * 獲取帳號歷史記錄
     * 從本機資料庫取得所有帳號資訊
     * @param ctx          上下文將用於檢索設備信息
     * @return 保存帳號歷史的數據陣列
     */
    public ArrayList<UserAccount> getAccountList(Context ctx) {
        // Each call creates and opens its own HealthDataDao and returns a new read of the stored
        // history.
        HealthDataDao dao = new HealthDataDao(ctx);
        dao.open();
        return dao.getAccountHistories();
    }

    /**
     * 依索引讀取本機帳號歷史記錄的帳號 ID
     * @param ctx          上下文
     * @param idx          歷史記錄索引值
     * @return 該筆記錄的帳號 GID
     */
    public int getAccountIdAt(Context ctx, int idx) {
        HealthDataDao dao = new HealthDataDao(ctx);
        dao.open();
        // idx must be from 0 to getAccountCount minus one, or get throws
        // IndexOutOfBoundsException. The history is read again on every call, so a count and an
        // index taken in separate calls can disagree if the history changes in between.
        return dao.getAccountHistories().get(idx).getGid();
    }
    
     public int getAccountCount(Context ctx) {
        HealthDataDao dao = new HealthDataDao(ctx);
        dao.open();
        return dao.getAccountHistories().size();
    }

    /**
     * 清除當前帳號
     */
    public void clearCurrentAccount(Context ctx) {
        // Removes every key in the CurrentAccount preferences file; apply changes the in-memory
        // copy at once and writes to disk in the background.
        ctx.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
