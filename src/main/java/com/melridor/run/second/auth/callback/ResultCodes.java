/*
 * Defines the int codes passed to onFailure callbacks. They are HTTP status values plus app codes
 * from 1567 to 1592, and the two groups cannot collide. SocialLoginManager, for example, reports
 * NETWORK_UNAVAILABLE, MOBILE_NETWORK_NOT_ALLOWED, PASSWORD_MISMATCH and UNSUPPORTED_PROVIDER from
 * this class.
 */
package com.melridor.run.second.auth.callback;

/**
 * 全域結果碼集中管理
 * 統一管理 HTTP 狀態碼、App 內部錯誤碼
 */
public class ResultCodes {
    // ===== HTTP 狀態碼 =====
    /** 請求成功 */
    public static final int HTTP_OK = 200;
    /** 請求格式錯誤 */
    public static final int BAD_REQUEST = 400;
    /** 未授權或認證失敗 */
    public static final int UNAUTHORIZED = 401;
    /** 無權限存取 */
    public static final int FORBIDDEN = 403;
    /** 資源不存在 */
    public static final int NOT_FOUND = 404;
    /** 資源衝突 */
    public static final int CONFLICT = 409;
    /** 伺服器錯誤 */
    public static final int SERVER_ERROR = 500;
    /**
     * 520 is not one of the status codes defined by the HTTP standard, though it falls in the 5xx
     * server-error range.
     */
    public static final int UNKNOWN_SERVER_ERROR = 520;

    // ===== App 內部錯誤碼 =====
    public static final int NOT_LOGGED_IN = 1567;
    /** 無網路連線 */
    public static final int NETWORK_UNAVAILABLE = 1568;
    /** 行動網路未授權使用 */
    public static final int MOBILE_NETWORK_NOT_ALLOWED = 1569;
    /**
     * App codes go up by one per constant in declaration order, from 1567 to 1592, so giving a new
     * code 1593 keeps every value unique.
     */
    public static final int INVALID_ARGUMENT = 1570;
    public static final int ACCOUNT_EXISTS = 1571;
    public static final int ACCOUNT_NOT_FOUND = 1572;
    public static final int TOKEN_EXPIRED = 1573;
    /** 登入提供者不支援 */
    public static final int UNSUPPORTED_PROVIDER = 1574;
    public static final int TIMEOUT = 1575;
    public static final int RETRY_LATER = 1576;
    public static final int INVALID_PASSWORD = 1577;
    public static final int INVALID_EMAIL = 1578;
    public static final int EMPTY_FIELD = 1579;
    /** 兩次輸入的密碼不一致 */
    public static final int PASSWORD_MISMATCH = 1580;
    public static final int PERMISSION_DENIED = 1581;
    public static final int CANCELLED = 1582;
    public static final int NOT_INITIALIZED = 1583;
    public static final int ALREADY_RUNNING = 1584;
    public static final int DEVICE_NOT_FOUND = 1585;
    public static final int DEVICE_DISCONNECTED = 1586;
    public static final int BLUETOOTH_OFF = 1587;
    public static final int LOCATION_OFF = 1588;
    public static final int SCAN_FAILED = 1589;
    public static final int CONNECT_FAILED = 1590;
    public static final int WRITE_FAILED = 1591;
    public static final int READ_FAILED = 1592;
}
