/*
 * Drives one Bluetooth LE link to a single device through static state shared by every caller.
 * setContext and initialize obtain the adapter and handlers, setAddressAndPairing picks the
 * target, and startScan or reconnect lead to connectDevice. Once connected, findCharacteristics
 * and setNotificationEnabled prepare the control and notify characteristics, and writeData sends
 * bytes through the control characteristic. handleCharacteristic decodes incoming packets, answers
 * a time request itself and broadcasts the rest. disconnect3 is the common teardown run before any
 * scan or reconnect; it clears the gatt handle, both characteristics and the ready flag.
 */
package com.melridor.run.second.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import com.melridor.run.second.util.RunUtils;

public class BleManager {
	private static final int SCAN_TIMEOUT_MS = 10000;
	private static final int SCAN_DELAY_MS = 2000;
	private static final int RSSI_INTERVAL_MS = 1000;
	private static boolean disconnecting = false;
	public static BluetoothAdapter bluetoothAdapter = null;
	private static BluetoothDevice remoteDevice = null;
	static BluetoothGatt gatt = null;
	static BluetoothGattCharacteristic controlCharacteristic = null;
	static BluetoothGattCharacteristic notifyCharacteristic = null;
	private static String serviceUuidString = "00001781-2d2e-4546-494c-52554f594f47";
	private static final UUID serviceUuid = UUID.fromString(serviceUuidString);
	private static String descriptorUuidString = "00002902-0000-1000-8000-00805f9b34fb";
	/**
	 * Becomes true on a type-3 packet of at least ten bytes or on any type-19 packet; every
	 * teardown resets it.
	 */
	static boolean ready = false;
	private static byte[] pairingData = null;
	static Handler rssiHandler = null;
	private static Handler scanHandler = null;
	private static Context appContext = null;
	static String macAddress = "";
	static BluetoothAdapter.LeScanCallback scanCallback = new LeScanListener();
	private static final BluetoothGattCallback gattCallback = new BleGattCallback();
	/**
	 * Last status byte taken from a type-2 or type-3 packet; syncTimeToDevice3 echoes it as the
	 * third byte of its reply.
	 */
	public static byte statusByte = 0;
	static Runnable rssiRunnable = new RssiTimeoutTask();
	private static Runnable scanTimeoutRunnable = new ScanTimeoutTask();	

	/**
	 * Call setContext first: with no context the adapter stays null, and startScan or
	 * setAddressAndPairing then dereference null. The no-argument Handler binds to the calling
	 * thread's Looper, so this must run on a thread that has one.
	 */
	public static void initialize() {
		ready = false;
		if (getContext() != null) {
			bluetoothAdapter = ((BluetoothManager)getContext().getSystemService("bluetooth")).getAdapter();
		}

		gatt = null;
		rssiHandler = new Handler();
		scanHandler = new Handler();
	}
	
	public static void close() {
		disconnect3();
		remoteDevice = null;
		bluetoothAdapter = null;
		ready = false;
		rssiHandler = null;
	}

	public static void cancelPendingCallbacks() {
		if (rssiHandler != null) {
			rssiHandler.removeCallbacks(rssiRunnable);
		}

		if (scanHandler != null) {
			scanHandler.removeCallbacks((Runnable)scanTimeoutRunnable);
		}
	}

	public static void setContext(Context context) {
		appContext = context;
		return;
	}

	public static Context getContext() {
		return appContext;
	}

	/**
	 * An invalid address leaves remoteDevice null, so connectDevice will only log. Any existing
	 * gatt is closed so that the next connection goes to the new device.
	 */
	public static void setAddressAndPairing(String address, byte[] pairing) {
		macAddress = address;
		pairingData = pairing;
		if (BluetoothAdapter.checkBluetoothAddress(address)) {
			remoteDevice = bluetoothAdapter.getRemoteDevice(address);
			logMessage("The mac address " + address + " is valid");
		}
		else {
			remoteDevice = null;
			logMessage("The mac address " + address + " is invalid");
		}

		closeGatt();
	}

	public static boolean isReady() {
		return ready;
	}

	/**
	 * Stopping before starting keeps the callback from being registered twice. The timeout task
	 * runs after 10 s unless LeScanListener cancels it when it finds the device.
	 */
	public static void startScan() {
		cancelPendingCallbacks();
		disconnect3();
		bluetoothAdapter.stopLeScan(scanCallback);
		bluetoothAdapter.startLeScan(scanCallback);

		scanHandler.postDelayed((Runnable)scanTimeoutRunnable, 10000L);
	}

	public static void reconnect() {
		cancelPendingCallbacks();
		disconnect3();
		connectDevice();
	}

	public static void connectDevice() {
		if (remoteDevice != null) {
			if (gatt != null) {
				gatt.disconnect();
				gatt.close();
				gatt = null;
			}	
			gatt = remoteDevice.connectGatt(getContext(), false, gattCallback);
		}
		else {
			logMessage("connect(), mBluetoothDevice is invalid");
		}
	}

	/**
	 * refresh is not in the public BluetoothGatt API, so it is looked up by reflection; its result
	 * is discarded and any exception, including a missing method, is ignored.
	 */
	private static void refreshGattCache(BluetoothGatt gatt) {
		try {
			Method function = gatt.getClass().getMethod("refresh");
			if (function != null) {
				((Boolean)function.invoke((Object)gatt)).booleanValue();
			}
		}
		catch (Exception e) {
			;
		}
	}

	private static void closeGatt() {
		if (gatt != null) {
			gatt.disconnect();
			try {
				refreshGattCache(gatt);
				gatt.close();
			} 
			catch (Exception e) {
				;
			}
			finally {
				gatt = null;
			}
		}
	}

	/**
	 * Pending RSSI and scan timers are removed before the gatt is closed, and both characteristics
	 * are cleared, so writeToDevice and readNotifyCharacteristic do nothing until
	 * findCharacteristics runs again.
	 */
	public static void disconnect3() {
		disconnecting = true;
		cancelPendingCallbacks();
		closeGatt();
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
			gatt = null;
		}
		controlCharacteristic = null;
		notifyCharacteristic = null;
		ready = false;
		logMessage("disconnect()");
		System.gc();
		disconnecting = false;
	}

	public static void writeData(byte[] data) {
		writeToDevice(data);
	}

	static void handleCharacteristic(String action, BluetoothGattCharacteristic characteristic) {
		byte[] data;
		boolean broadcastFlag;
		broadcastFlag = true;
		data = null;
		if (characteristic != null) {
			data = characteristic.getValue();
		}
		// Only packets on the 820i data action with at least two bytes are decoded; every other
		// action goes straight to the broadcast.
		if (action.equals("ACTION_DATA_AVAILABLE_820i")) {
			if (characteristic != null && data != null && data.length > 1) {
				StringBuilder buffer = new StringBuilder(data.length);
				for (byte b : data) {
					buffer.append(String.format("%02X ", b));
				}
				String s = RunUtils.formatBinary8(String.format("%02X", data[0])).substring(0, 2);
				StringBuilder data2 = new StringBuilder();
				if (s.equals("00")) {
					for (int i = 1; i < data.length; i++) {
						data2.append(String.format("%02X ", data[i]));
					}
					// toByteArray gives the minimal two's-complement form: it drops leading zero
					// bytes and adds a 0x00 byte when the top bit is set. So data4 lines up with
					// data[1..] only when data[1] is from 0x01 to 0x7F. For a ten-byte payload
					// starting 03, data4[0] is 3 and data4[9] becomes statusByte.
					BigInteger data3 = new BigInteger(data2.toString().replace(" ", ""), 16);
					byte[] data4 = data3.toByteArray();
					switch (data4[0]) {
					case 3:
						if (data4.length > 9) {
							statusByte = data4[9];
							ready = true;
						}
						break;
					case 2:
						if (data4.length > 1) {
							statusByte = data4[1];
							syncTimeToDevice3();
							// A time request is answered here and is not broadcast.
							broadcastFlag = false;
						}
						break;
					case 19:
						ready = true;
						break;
					default:
						break;
					}
				}
			}
		}
		if (broadcastFlag) {
			BleBroadcasts.broadcastRawData(getContext(), action, data);
		}
	}

	private static void syncTimeToDevice3() {
		logMessage("syncTimeToDevice()");
		Date now = new Date();
		TimeZone timeZone = TimeZone.getDefault();
		// Only the daylight-saving amount is added to UTC milliseconds, not the zone's standard
		// offset; with one hour of DST in effect, the value sent is 3600 s ahead of UTC.
		int timeConstant = timeZone.inDaylightTime(now)? timeZone.getDSTSavings():0;
		int epochSeconds = (int) ((now.getTime() + timeConstant) / 1000);
		// Sends 0, 9, statusByte and then the seconds in little-endian order, so 0x12345678 goes
		// out as 78 56 34 12.
		writeData(new byte[] {0,9,statusByte,
				(byte) (epochSeconds & 0xFF), 
				(byte) ((epochSeconds & 0xFF00) >> 8), 
				(byte) ((epochSeconds & 0xFF0000) >> 16), 
				(byte) ((epochSeconds & 0xFF000000) >> 24) 
				});
	}

	/**
	 * Matches by substring of the lowercase UUID string and returns true once both characteristics
	 * are set. A characteristic found on an earlier call still counts, and a lone match is kept
	 * even when the method returns false.
	 */
	static boolean findCharacteristics(List<BluetoothGattService> serviceList) {
		for (BluetoothGattService service : serviceList) {
			if (service.getUuid().toString().contains("1778")) {
				for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
					if (characteristic.getUuid().toString().contains("1781")) {
						controlCharacteristic = characteristic;
						if (notifyCharacteristic != null) {
							return true;
						}
					} else if (characteristic.getUuid().toString().contains("1782")) {
						notifyCharacteristic = characteristic;
						if (controlCharacteristic != null) {
							return true;
						}
					}	


				}				
			}
		}
		return false;		
	}

	/**
	 * Notification is switched locally for any characteristic, but the descriptor is written only
	 * when the characteristic's UUID equals serviceUuid; otherwise the result is false. Needs a
	 * non-null gatt.
	 */
	static boolean setNotificationEnabled(BluetoothGattCharacteristic characteristic, boolean enabled) {
		gatt.setCharacteristicNotification(characteristic, enabled);
		boolean result = false;
		if (serviceUuid.equals(characteristic.getUuid())) {
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(descriptorUuidString));
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			result = gatt.writeDescriptor(descriptor);
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Posts the next RSSI task 1 s later; cancelPendingCallbacks removes it.
	 */
	public static void requestRssi() {
		gatt.readRemoteRssi();
		rssiHandler.postDelayed(rssiRunnable, RSSI_INTERVAL_MS);

	}

	public static void writeToDevice(byte[] data) {
		if (controlCharacteristic != null) {
			controlCharacteristic.setValue(data);
			if (gatt != null) {
				gatt.writeCharacteristic(controlCharacteristic);
			}
		}
	}

	public static void readNotifyCharacteristic() {
		if (notifyCharacteristic != null) {
			gatt.readCharacteristic(notifyCharacteristic);
		}

	}

	static void logMessage(String text) {

	}

	/**
	 * With no stored pairing data the two bytes 0, 1 are sent; otherwise the stored bytes go out
	 * unchanged.
	 */
	static void requestPairing() {
		if (pairingData == null) {
			writeData(new byte[]{0,1});
			logMessage("request New Pairing");
		} 
		else {
			writeData(pairingData);
			logMessage("request Pairing");
		}


	}

}
