/*
 * Handler that sends the device search screen back on any message, whatever its content.
 */
package com.melridor.run.second.ui;

import android.os.Handler;
import android.os.Message;

class Searh110iPlusBackHandler extends Handler {

	final Searh110iPlusDeviceActivity activity;

	Searh110iPlusBackHandler(Searh110iPlusDeviceActivity p1) {
		super();
		activity = p1;
	}

	@Override
	public void handleMessage(Message m) {
		activity.onBackClicked(null);
	}
}
