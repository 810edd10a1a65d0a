/*
 * Dialog click handler that passes the PIN the user typed to the device being bonded. It converts
 * the text to PIN bytes and sets them, both through reflection, and any failure abandons the
 * search.
 */
package com.melridor.run.second.ui;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.widget.EditText;

import java.lang.reflect.Method;

class Searh110iPlusPinDialogListener implements DialogInterface.OnClickListener {
	
	
	final Searh110iPlusDeviceActivity activity;
	private final EditText editText;
	
	Searh110iPlusPinDialogListener(final Searh110iPlusDeviceActivity p1, EditText p2) {
		super();
		activity = p1;
		editText = p2;
	}

	@Override
	public void onClick(DialogInterface p1, int p2) {
				String mPin = editText.getText().toString();
				try {
					// hidden BluetoothDevice API, reached through reflection
					Class<?> cls = Class.forName(BluetoothDevice.class.getCanonicalName());
					Method method = cls.getMethod("convertPinToBytes", String.class);
					byte[] btPin = (byte[])method.invoke(activity.bondDevice, mPin);
					method = cls.getMethod("setPin", byte[].class);
					method.invoke(activity.bondDevice, btPin);
				}
				catch (Exception e) {
					Searh110iPlusDeviceActivity.deviceAddress = "";
					activity.handleSearchResult(false);
				}
			}
}
