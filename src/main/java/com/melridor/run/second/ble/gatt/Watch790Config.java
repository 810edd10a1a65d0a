/*
 * Holds naming, UUIDs, broadcast action names, an attempt count and a model tag for a watch with a
 * three-characteristic service, and builds one shared GattServiceConnection for it when the class
 * loads.
 */
package com.melridor.run.second.ble.gatt;

public class Watch790Config {
	public static final String LOCAL_NAME_PREFIX = "MelriDor_790";
	public static final String DEVICE_NAME = "GoWatch790";
	/**
	 * The indicate UUID is the one containing the control filter 0002, so GattServiceConnection
	 * subscribes to control by indication; the 0003 and 0004 characteristics are the two notify
	 * UUIDs, matching the data and status filters.
	 */
	private static final String INDICATE_CHAR_UUID = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
	private static final String NOTIFY_CHAR_UUID = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
	private static final String NOTIFY_ALT_CHAR_UUID = "6e400004-b5a3-f393-e0a9-e50e24dcca9e";
	private static final String SERVICE_UUID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
	private static final String CONTROL_CHAR_ID = "0002";
	private static final String DATA_CHAR_ID = "0003";
	private static final String STATUS_CHAR_ID = "0004";
	private static final String ACTION_DISCONNECT = "ACTION_DISCONNECT_790";
	private static final String ACTION_DISCOVER_FAILED = "ACTION_DISCOVER_SERVICE_FAILED_790";
	private static final String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE_790";
	private static final String ACTION_BATTERY_DATA = "ACTION_BATTERY_DATA_790";
	private static final String ACTION_RSSI = "ACTION_GET_RSSI_790";
	private static final int MAX_ATTEMPTS = 6;
	private static final String MODEL_TAG = "790";
	/**
	 * Built from inline literals equal to the constants above, so a change has to be made in both
	 * places for this instance to see it.
	 */
	public static GattServiceConnection DEVICE_CONFIG = new GattServiceConnection("GoWatch790", "6e400002-b5a3-f393-e0a9-e50e24dcca9e", "6e400003-b5a3-f393-e0a9-e50e24dcca9e", "6e400004-b5a3-f393-e0a9-e50e24dcca9e", "6e400001-b5a3-f393-e0a9-e50e24dcca9e", "0002", "0003", "0004", "ACTION_DISCONNECT_790", "ACTION_DISCOVER_SERVICE_FAILED_790", "ACTION_DATA_AVAILABLE_790",  "ACTION_BATTERY_DATA_790", "ACTION_GET_RSSI_790", 6, "790");
}
