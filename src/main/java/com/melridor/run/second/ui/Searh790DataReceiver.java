/*
 * Parses raw data broadcasts from the watch during search. In replies starting 0x0E, byte 1
 * selects the text type. Type 1 stores firmware text and requests sync, and type 2 stores serial
 * text and starts pairing, so each reply triggers the next step.
 */
package com.melridor.run.second.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melridor.run.second.ble.command.BleCommands;

class Searh790DataReceiver extends BroadcastReceiver {

	final Searh790DeviceActivity activity;

	Searh790DataReceiver(Searh790DeviceActivity p1) {
		super();
		activity = p1;
	}

	private static int textLength(byte[] buf) {
		// Takes the text length from byte 2, clamped to the bytes present after the three-byte
		// header; for example, length 12 in a 10-byte buffer gives min(12, 7) = 7.
		int len = buf[2] & 0xFF;
		return Math.min(len, buf.length - 3);
	}

	@Override
	public void onReceive(Context mContext, Intent intent) {
		byte[] buf;
		if (intent.getAction().equals("ACTION_DATA_AVAILABLE_790")) {
			buf = intent.getByteArrayExtra("RECEIVE_RAWDATA");
			if (buf == null)
				return;
			if (buf.length <= 1)
				return;
			switch(buf[0]) {
				case (byte)0x0E: {
					if (buf.length > 3) {
						// buf[2] holds the length of the text that follows
						switch(buf[1]) {
							case 1: {
								byte[] data = new byte[textLength(buf)];
								for (int i=0; i<data.length; i++)
									data[i] = buf[i+2+1];
								try {
									activity.firmwareVersion = new String(data, "UTF-8");
								}
								catch (Exception e){}
								finally {
									// Placed in finally so that the next step runs even if
									// decoding fails.
									BleCommands.sendSync("GoWatch790");
								}
							} break;

							case 2: {
								byte[] data = new byte[textLength(buf)];
								for (int i=0; i<data.length; i++)
									data[i] = buf[i+2+1];
								try {
									activity.serialNumber = new String(data, "UTF-8");
								}
								catch (Exception e){}
								finally {
									activity.pairWatch();
								}
							} break;


						}
					}

				} break;


			}
		}
	}
}
