/*
 * Holds the fixed identifiers for the CareWatch model and builds one shared BleConnectionManager
 * from them when the class is initialised. The identifiers are a service UUID, short UUIDs for the
 * service, notify and write characteristics, the action strings used to report events, and a retry
 * limit. The private values leave the class only through the profile field.
 */
package com.melridor.run.second.ble.gatt;

/**
 * CareWatch BLE device configuration.
 */
public class CareWatchConfig {

    /**
     * The first group of this full UUID holds the notify short UUID 1c81, not the service short
     * UUID 1c78.
     */
    private static final String serviceUuid = "00001C81-2d2e-4546-494c-52554f594f47";
    private static final String serviceShortUuid = "1c78";
    private static final String notifyShortUuid = "1c81";
    private static final String writeShortUuid = "1c82";

    private static final String disconnectAction = "ACTION_DISCONNECT_CARE_WATCH";
    private static final String discoverFailedAction = "ACTION_DISCOVER_SERVICE_FAILED_CARE_WATCH";
    private static final String batteryDataAction = "ACTION_BATTERY_DATA_CARE_WATCH";
    private static final String dataAvailableAction = "ACTION_DATA_AVAILABLE_CARE_WATCH";
    private static final String rssiAction = "ACTION_GET_RSSI_CARE_WATCH";

    /**
     * Passed to BleConnectionManager as maxRetries: five for this model, against two for X-PRO.
     */
    private static final int maxRetries = 5;
    private static final String modelName = "CareWatch";

    public static final String displayName = "CareWatch";
    public static final String brandName = "MelriDor_CARE_WATCH";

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
