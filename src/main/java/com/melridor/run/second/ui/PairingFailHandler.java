/*
 * Handler for Pairing820iDeviceActivity that calls completePairing on any message, without looking
 * at what, arg1 or obj.
 */
package com.melridor.run.second.ui;

import android.os.Handler;
import android.os.Message;

class PairingFailHandler extends Handler {

	final Pairing820iDeviceActivity parent;

	PairingFailHandler(Pairing820iDeviceActivity pairing820iDeviceActivity) {
		parent = pairing820iDeviceActivity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		parent.completePairing();
	}
}
