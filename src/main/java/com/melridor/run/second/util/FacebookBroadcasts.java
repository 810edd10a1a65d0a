package com.melridor.run.second.util;

/**
 * Facebook 相關廣播名稱集中管理
 * 統一管理 Facebook 登入流程中使用的 Broadcast Intent Action
 */
public class FacebookBroadcasts {
    /** Facebook 登入成功 */
    public static final String FACEBOOK_LOGIN_SUCCESS = "com.melridor.run.Facebook_LOGIN_SUCCESS";

    /** Facebook 取得用戶資料失敗 */
    public static final String FACEBOOK_GET_USER_FAILED = "com.melridor.run.Facebook_GET_USER_FAILED";

    /** Facebook 未知錯誤 */
    public static final String FACEBOOK_UNKNOWN_ERROR = "com.melridor.run.Facebook_UNKNOW_ERROR";

    /** Facebook 取得 Session 失敗 */
    public static final String FACEBOOK_GET_SESSION_FAILED = "com.melridor.run.Facebook_GET_SESSION_FAILED";
}
