/*
 * Holds naming, GATT identifiers, broadcast action names, an attempt count and a model tag for the
 * Plus model, and builds one shared BleConnectionManager for it when the class loads.
 */
package com.melridor.run.second.ble.gatt;

public class Watch110iPlusConfig {
	public static final String LOCAL_NAME_PREFIX = "MelriDor_110i_Plus";
	public static final String DEVICE_NAME = "GoWatch110iPlus";
	private static final String SERVICE_UUID = "00001B81-2d2e-4546-494c-52554f594f47";
	private static final String CONTROL_CHAR_ID = "1b78";
	/**
	 * The filters are lowercase; UUID.toString yields lowercase hex, so an uppercase filter would
	 * not match such a string.
	 */
	private static final String DATA_CHAR_ID = "1b81";
	private static final String STATUS_CHAR_ID = "1b82";
	private static final String ACTION_DISCONNECT = "ACTION_DISCONNECT_110I_PLUS";
	private static final String ACTION_DISCOVER_FAILED = "ACTION_DISCOVER_SERVICE_FAILED_110I_PLUS";
	private static final String ACTION_BATTERY_DATA = "ACTION_BATTERY_DATA_110i_PLUS";
	private static final String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE_110i_PLUS";
	private static final String ACTION_RSSI = "ACTION_GET_RSSI_110I_PLUS";
	private static final int MAX_ATTEMPTS = 4;
	private static final String MODEL_TAG = "110i-Plus";
	/**
	 * Built from inline literals equal to the constants above, so a change has to be made in both
	 * places.
	 */
	public static BleConnectionManager DEVICE_CONFIG = new BleConnectionManager("GoWatch110iPlus", "00001B81-2d2e-4546-494c-52554f594f47", "1b78", "1b81", "1b82", "ACTION_DISCONNECT_110I_PLUS", "ACTION_DISCOVER_SERVICE_FAILED_110I_PLUS", "ACTION_DATA_AVAILABLE_110i_PLUS", "ACTION_BATTERY_DATA_110i_PLUS", "ACTION_GET_RSSI_110I_PLUS", 4, "110i-Plus");	
}
