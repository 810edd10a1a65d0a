package com.melridor.run.second.auth.callback;

import com.melridor.run.second.data.MemberProfile;

/**
 * 認證回呼介面集中管理
 */
public class AuthCallbacks {

    /** 登入結果回呼 */
    public interface LoginCallback {
        /** 登入結果 */
        void onResult(boolean result);
        /** 登入失敗 */
        void onFailure(int code, String message);
    }

    /** 操作結果回呼 */
    public interface ResultCallback {
        /** 結果回呼（含用戶資料與結果碼） */
        void onDeviceResult(MemberProfile user, int code);
        /** 操作失敗回呼 */
        void onFailure(int code, String message);
    }
}
