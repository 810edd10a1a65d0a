/*
 * Holds naming, GATT identifiers, broadcast action names, an attempt count and a model tag for one
 * watch model, and builds one shared BleConnectionManager for it when the class loads.
 */
package com.melridor.run.second.ble.gatt;

public class Watch110iConfig {
	public static final String LOCAL_NAME_PREFIX = "MelriDor_110i";
	public static final String DEVICE_NAME = "GoWatch110i";
	private static final String SERVICE_UUID = "00001981-2d2e-4546-494c-52554f594f47";
	private static final String CONTROL_CHAR_ID = "1978";
	private static final String DATA_CHAR_ID = "1981";
	private static final String STATUS_CHAR_ID = "1982";
	private static final String ACTION_DISCONNECT = "ACTION_DISCONNECT_110I";
	private static final String ACTION_DISCOVER_FAILED = "ACTION_DISCOVER_SERVICE_FAILED_110I";
	private static final String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE_110i";
	private static final String ACTION_BATTERY_DATA = "ACTION_BATTERY_DATA_110i";
	private static final String ACTION_RSSI = "ACTION_GET_RSSI_110I";
	private static final int MAX_ATTEMPTS = 3;
	private static final String MODEL_TAG = "110i";
	/**
	 * Built from inline literals equal to the constants above, so changing a constant alone leaves
	 * this instance as it is; the field is not final and can be reassigned.
	 */
	public static BleConnectionManager DEVICE_CONFIG = new BleConnectionManager("GoWatch110i", "00001981-2d2e-4546-494c-52554f594f47", "1978", "1981", "1982", "ACTION_DISCONNECT_110I", "ACTION_DISCOVER_SERVICE_FAILED_110I", "ACTION_DATA_AVAILABLE_110i", "ACTION_BATTERY_DATA_110i", "ACTION_GET_RSSI_110I", 3, "110i");;
}
