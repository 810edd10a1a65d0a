/*
 * Handler that sends the search screen back on any message it receives, whatever its content.
 */
package com.melridor.run.second.ui;

import android.os.Handler;
import android.os.Message;

class Searh790BackHandler extends Handler {
	
	final Searh790DeviceActivity activity;
	
	Searh790BackHandler(Searh790DeviceActivity p1) {
		super();
		activity = p1;
	}

	@Override
	public void handleMessage(Message m) {
				activity.onBackClicked(null);
			}
}
