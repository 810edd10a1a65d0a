/*
 * Reports which transport the device is connected on and keeps two app preferences: a consent flag
 * for using mobile data and the last recorded app version name. The consent getter and setter
 * share one preferences file and key, so isMobileNetworkAllowed reads what setMobileNetworkAllowed
 * wrote, and returns false until something is written. The version check both compares and
 * records, so a second call with no version change returns false.
 */
package com.melridor.run.second.auth.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 網路工具組件
 * 檢測當前網路連接狀態，管理行動網路使用同意設定，
 * 並追蹤應用程式版本變更記錄。
 */
public class NetworkUtils {
    /** 網路可達性狀態 */
    public enum ReachabilityStatus {
        NotReachable,
        ReachableViaWiFi,
        ReachableViaWWAN,
    };
    /**
     * 檢查具體網路狀態
     * 查詢設備網路管理器已確認目前鏈接信息
     * @param ctx          上下文將用於檢索設備信息
     * @return 網路可達性狀態
     */
    public ReachabilityStatus getReachabilityStatus(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isWifiConn = wifiInfo != null && wifiInfo.isConnected();
        // WiFi is tested first, so a device connected on both transports reports ReachableViaWiFi;
        // a null NetworkInfo counts as not connected.
        return isWifiConn ? ReachabilityStatus.ReachableViaWiFi :
               (mobileInfo != null && mobileInfo.isConnected()) ? ReachabilityStatus.ReachableViaWWAN :
                              ReachabilityStatus.NotReachable;
    }

    /**
     * 檢查行動網路是否允許被使用
     */
    public static boolean isMobileNetworkAllowed(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("MelriDorExceptionHandler", Context.MODE_PRIVATE);
        return prefs.getBoolean("isUserAllowUseMobileNetwork", false);
    }

    /**
     * 設定行動網路是否允許被使用
     */
    public static void setMobileNetworkAllowed(Context ctx, Boolean isAllowed) {
        SharedPreferences prefs = ctx.getSharedPreferences("MelriDorExceptionHandler", Context.MODE_PRIVATE);
        // isAllowed is unboxed for putBoolean, so a null argument throws NullPointerException;
        // apply writes to disk later, but reads in this process see the new value at once.
        prefs.edit().putBoolean("isUserAllowUseMobileNetwork", isAllowed).apply();
    }

    /**
     * 檢查應用程式版本是否較上次記錄的新，是則更新記錄
     */
    public static boolean checkAppVersionChanged(Context ctx) {
        try {
            PackageInfo pi = null;
            SharedPreferences prefs = ctx.getSharedPreferences("", Context.MODE_PRIVATE);
            String lastAppVersion = prefs.getString("LastAppVersion", "0");
            pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);

            String currVersion = pi.versionName;
            // Names are compared as strings, character by character: stored "1.2" against current
            // "1.3" gives a positive result, so "1.3" is saved and true returned. With nothing
            // stored yet, the default "0" is compared instead.
            if (currVersion.compareTo(lastAppVersion) > 0) {
                prefs = ctx.getSharedPreferences("", Context.MODE_PRIVATE);
                prefs.edit().putString("LastAppVersion", currVersion).apply();
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // handle NameNotFoundException 找不到該包名
        }
        // Reached when the name is unchanged or sorts earlier, and when the package lookup fails.
        return false;
    }
}
