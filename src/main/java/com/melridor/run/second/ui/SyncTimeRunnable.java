/*
 * Sends the current time to the paired device over BLE when BleManager is ready. Otherwise it asks
 * Pairing820iDeviceActivity to connect first.
 */
package com.melridor.run.second.ui;

import java.util.Date;
import java.util.TimeZone;

import com.melridor.run.second.ble.gatt.BleManager;

class SyncTimeRunnable implements Runnable {

	final Pairing820iDeviceActivity parent;

	SyncTimeRunnable(Pairing820iDeviceActivity pairing820iDeviceActivity) {
		parent = pairing820iDeviceActivity;
	}
	
	@Override
	public void run() {
		if (BleManager.isReady()) {
	        Date date = new Date();
	        // Only the daylight saving offset is added, not the zone's raw offset. With one hour
	        // of DST, for example, the value sent is the Unix time plus 3600 seconds.
	        int timeOffset = TimeZone.getDefault().inDaylightTime(date) ? TimeZone.getDefault().getDSTSavings() : 0;
	        int currentUnixTime = (int)((date.getTime() + timeOffset)/1000);
	        // time in seconds, least significant byte first
	        byte[] data = new byte[] {0, 9, BleManager.statusByte,
	        			(byte)(currentUnixTime & 0x000000ff), (byte)((currentUnixTime & 0x0000ff00) >> 8), (byte)((currentUnixTime & 0x00ff0000) >> 16), (byte)((currentUnixTime & 0xff000000) >> 24)
	        };
			BleManager.writeData(data);
		} else {
			parent.connectDevice();
		}
	}
}
