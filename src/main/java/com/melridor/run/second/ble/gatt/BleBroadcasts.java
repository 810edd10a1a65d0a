/*
 * Names the broadcast Intent actions for each supported device model and sends two kinds of
 * broadcast: raw byte data and signal strength. Each helper builds an Intent for the given action,
 * adds one extra under a key shared by every model, and sends it through the given Context.
 * Receivers tell messages apart only by the action string. A null context makes either helper do
 * nothing.
 */
package com.melridor.run.second.ble.gatt;

import android.content.Context;
import android.content.Intent;

/**
 * BLE 藍牙廣播常數類
 */
public class BleBroadcasts {
    // ----- Watch790 -----
    public final static String ACTION_DISCOVER_FAILED_790 = "ACTION_DISCOVER_SERVICE_FAILED_790";
    public final static String ACTION_DATA_AVAILABLE_790 = "ACTION_DATA_AVAILABLE_790";
    public final static String ACTION_BATTERY_DATA_790 = "ACTION_BATTERY_DATA_790";
    public final static String ACTION_RSSI_790 = "ACTION_GET_RSSI_790";
    /**
     * These two extra keys are used by both helpers for every model, not only Watch790.
     */
    public final static String EXTRA_RAW_DATA = "RECEIVE_RAWDATA";
    public final static String EXTRA_RSSI = "RECEIVE_RSSI";

    // ----- GoRun820i -----
    public final static String ACTION_DISCONNECT_820I = "ACTION_DISCONNECT_820I";
    /**
     * The discover-failed values contain DISCOVER_SERVICE_FAILED even though the constant names
     * leave out SERVICE; receivers only ever see the value.
     */
    public final static String ACTION_DISCOVER_FAILED_820I = "ACTION_DISCOVER_SERVICE_FAILED_820I";
    /**
     * Intent action matching is exact and case-sensitive, and these values do not follow one
     * spelling (this data action ends in a lowercase i, the disconnect action above in an
     * uppercase I), so receivers should use the constants, not retyped strings.
     */
    public final static String ACTION_DATA_AVAILABLE_820I = "ACTION_DATA_AVAILABLE_820i";
    public final static String ACTION_BATTERY_DATA_820I = "ACTION_BATTERY_DATA_820i";
    public final static String ACTION_RSSI_820I = "ACTION_GET_RSSI_820I";

    // ----- GoRunXPro -----
    public final static String ACTION_DISCONNECT_X_PRO = "ACTION_DISCONNECT_X_PRO";
    public final static String ACTION_DISCOVER_FAILED_X_PRO = "ACTION_DISCOVER_SERVICE_FAILED_X_PRO";
    public final static String ACTION_DATA_AVAILABLE_X_PRO = "ACTION_DATA_AVAILABLE_X_PRO";
    public final static String ACTION_BATTERY_DATA_X_PRO = "ACTION_BATTERY_DATA_X_PRO";
    public final static String ACTION_RSSI_X_PRO = "ACTION_GET_RSSI_X_PRO";

    // ----- GoRun110i -----
    public final static String ACTION_DISCONNECT_110I = "ACTION_DISCONNECT_110I";
    public final static String ACTION_DISCOVER_FAILED_110I = "ACTION_DISCOVER_SERVICE_FAILED_110I";
    public final static String ACTION_DATA_AVAILABLE_110I = "ACTION_DATA_AVAILABLE_110i";
    public final static String ACTION_BATTERY_DATA_110I = "ACTION_BATTERY_DATA_110i";
    public final static String ACTION_RSSI_110I = "ACTION_GET_RSSI_110I";

    // ----- GoRun110i+ -----
    public final static String ACTION_DISCONNECT_110I_PLUS = "ACTION_DISCONNECT_110I_PLUS";
    public final static String ACTION_DISCOVER_FAILED_110I_PLUS = "ACTION_DISCOVER_SERVICE_FAILED_110I_PLUS";
    public final static String ACTION_DATA_AVAILABLE_110I_PLUS = "ACTION_DATA_AVAILABLE_110i_PLUS";
    public final static String ACTION_BATTERY_DATA_110I_PLUS = "ACTION_BATTERY_DATA_110i_PLUS";
    public final static String ACTION_RSSI_110I_PLUS = "ACTION_GET_RSSI_110I_PLUS";

    // ----- Care Watch -----
    public final static String ACTION_DISCONNECT_CARE_WATCH = "ACTION_DISCONNECT_CARE_WATCH";
    public final static String ACTION_DISCOVER_FAILED_CARE_WATCH = "ACTION_DISCOVER_SERVICE_FAILED_CARE_WATCH";
    public final static String ACTION_DATA_AVAILABLE_CARE_WATCH = "ACTION_DATA_AVAILABLE_CARE_WATCH";
    public final static String ACTION_BATTERY_DATA_CARE_WATCH = "ACTION_BATTERY_DATA_CARE_WATCH";
    public final static String ACTION_RSSI_CARE_WATCH = "ACTION_GET_RSSI_CARE_WATCH";

    // ----- Watch790 -----
    public final static String ACTION_DISCONNECT_790 = "ACTION_DISCONNECT_790";

    // ===== 通用廣播輔助方法 =====

    /**
     * 發送原始數據廣播
     * @param context Context 上下文
     * @param action String 廣播動作名稱
     * @param data byte[] 原始數據
     */
    public static void broadcastRawData(Context context, String action, byte[] data) {
        if (context != null) {
            Intent intent = new Intent(action);
            // Receivers read the bytes back with getByteArrayExtra using EXTRA_RAW_DATA.
            intent.putExtra(EXTRA_RAW_DATA, data);
            // sendBroadcast returns without waiting, so receivers run after this method has
            // returned.
            context.sendBroadcast(intent);
        }
    }

    /**
     * 發送 RSSI 廣播
     * @param context Context 上下文
     * @param action String 廣播動作名稱
     * @param rssi int 信號強度
     */
    public static void broadcastRssi(Context context, String action, int rssi) {
        if (context != null) {
            Intent intent = new Intent(action);
            // Stored as an int extra, so receivers read it with getIntExtra and must give a
            // default for when the key is missing.
            intent.putExtra(EXTRA_RSSI, rssi);
            context.sendBroadcast(intent);
        }
    }
}
