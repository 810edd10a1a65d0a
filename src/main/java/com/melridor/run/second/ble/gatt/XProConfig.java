/*
 * Holds the fixed identifiers for the X-PRO model and builds one shared BleConnectionManager from
 * them when the class is initialised. The identifiers are a service UUID, short UUIDs for the
 * service, notify and write characteristics, the action strings used to report events, and a retry
 * limit. The private values leave the class only through the profile field.
 */
package com.melridor.run.second.ble.gatt;

/**
 * X-PRO BLE device configuration.
 */
public class XProConfig {

    /**
     * The first group of this full UUID holds the notify short UUID 1881, not the service short
     * UUID 1878.
     */
    private static final String serviceUuid = "00001881-2d2e-4546-494c-52554f594f47";
    private static final String serviceShortUuid = "1878";
    private static final String notifyShortUuid = "1881";
    private static final String writeShortUuid = "1882";

    private static final String disconnectAction = "ACTION_DISCONNECT_X_PRO";
    private static final String discoverFailedAction = "ACTION_DISCOVER_SERVICE_FAILED_X_PRO";
    private static final String batteryDataAction = "ACTION_BATTERY_DATA_X_PRO";
    private static final String dataAvailableAction = "ACTION_DATA_AVAILABLE_X_PRO";
    private static final String rssiAction = "ACTION_GET_RSSI_X_PRO";

    /**
     * Two retries here, against five for CareWatch.
     */
    private static final int maxRetries = 2;
    private static final String modelName = "X-PRO";

    /**
     * Differs from modelName ("X-PRO"); both are passed to the constructor.
     */
    public static final String displayName = "GoWatchXPRO";
    public static final String brandName = "MelriDor_X-PRO";

    /**
     * Argument order must match the BleConnectionManager constructor: dataAvailableAction comes before
     * batteryDataAction, unlike the field order above.
     */
    public static BleConnectionManager profile = new BleConnectionManager(
            displayName,
            serviceUuid, serviceShortUuid, notifyShortUuid, writeShortUuid,
            disconnectAction, discoverFailedAction, dataAvailableAction,
            batteryDataAction, rssiAction, maxRetries, modelName);
}
