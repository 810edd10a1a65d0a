/*
 * Holds app-wide int codes for connection states and errors, plus four static session fields that
 * any code in the process can read and write. State codes run from 20001 to 20018, error codes
 * continue from 20019 to 20035, and a separate group sits at 10001 to 10004, so no two constants
 * share a value and none overlaps ResultCodes.
 */
package com.melridor.run.second.util;

import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;

/**
 * 全域應用程式狀態與狀態碼
 */
public class GlobalState {

    /**
     * Error codes continue directly from STATE_UNKNOWN (20018), so the 20001 to 20035 block has no
     * gaps and the next new code here would be 20036.
     */
    public static final int ERR_CONNECTION_LOST = 20019;
    public static final int ERR_LOGIN_EXPIRED = 20020;
    public static final int ERR_ACCOUNT_LOCKED = 20021;
    public static final int ERR_DEVICE_BUSY = 20022;
    public static final int ERR_DEVICE_OFFLINE = 20023;
    public static final int ERR_UPLOAD_FAILED = 20024;
    public static final int ERR_DOWNLOAD_FAILED = 20025;
    public static final int ERR_SYNC_CONFLICT = 20026;
    public static final int ERR_QUOTA_EXCEEDED = 20027;
    public static final int ERR_INVALID_TOKEN = 20028;
    public static final int ERR_INVALID_PROFILE = 20029;
    public static final int ERR_PROFILE_MISSING = 20030;
    public static final int ERR_SESSION_CLOSED = 20031;
    public static final int ERR_RATE_LIMITED = 20032;
    public static final int ERR_MAINTENANCE = 20033;
    public static final int ERR_REGION_BLOCKED = 20034;
    public static final int ERR_UNKNOWN_STATE = 20035;

    public static final int ERR_INVALID_DATA = 10001;
    public static final int ERR_TIMEOUT = 10002;
    public static final int ERR_NO_PERMISSION = 10003;
    public static final int ERR_NOT_FOUND = 10004;

    public static final int STATE_IDLE = 20001;
    public static final int STATE_CONNECTING = 20002;
    public static final int STATE_CONNECTED = 20003;
    public static final int STATE_SYNCING = 20004;
    public static final int STATE_SYNCED = 20005;
    public static final int STATE_PAUSED = 20006;
    public static final int STATE_STOPPED = 20007;
    public static final int STATE_ERROR = 20008;
    public static final int STATE_UPDATING = 20009;
    public static final int STATE_UPDATED = 20010;
    public static final int STATE_RESET = 20011;
    public static final int STATE_LOCKED = 20012;
    public static final int STATE_UNLOCKED = 20013;

    public static final int STATE_PENDING = 20014;
    public static final int STATE_DONE = 20015;
    public static final int STATE_CANCELLED = 20016;
    public static final int STATE_RETRYING = 20017;
    public static final int STATE_UNKNOWN = 20018;

    // ===== 用戶會話資料 =====
    public static String accountName = null;
    /**
     * accountName starts as null but accountToken starts as an empty string, so a check for a
     * signed-in session has to treat both null and empty as unset.
     */
    public static String accountToken = "";
    public static CloudApi userInfo = null;
    public static CloudConnection sessionInfo = null;
}
