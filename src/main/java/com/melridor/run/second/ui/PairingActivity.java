/*
 * Base activity for the pairing screens. It keeps the screen on and holds pairing data in static
 * fields shared across instances. Between onResume and onPause it registers PairingDataReceiver
 * for three 820i broadcast actions. Its start, stop and back hooks are empty for subclasses to
 * override.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

public class PairingActivity extends Activity {

	/**
	 * Static, so the values outlive a single activity instance; Pairing820iDeviceActivity reads
	 * them in checkPairCode.
	 */
	protected static byte pairCommandId = 0;

	protected static String pairCode = "";

	protected static String pairTime = "";

	protected static String macAddress = "";

	protected static String firmwareVersion = "";

	StringBuilder codeBuilder = null;

	boolean connectedFlag = false;

	int connectionState = -1;

	private BroadcastReceiver statusReceiver = new PairingDataReceiver(this);

	private static IntentFilter buildReceiverFilter() {
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction("ACTION_DISCONNECT_820I");
		localIntentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_820I");
		localIntentFilter.addAction("ACTION_DATA_AVAILABLE_820i");
		return localIntentFilter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered on each resume and paired with the unregister in onPause.
		this.registerReceiver(this.statusReceiver, buildReceiverFilter());

	}

	@Override
	protected void onPause() {
		super.onPause();

		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
		// that case is ignored here.
		try {
			this.unregisterReceiver(this.statusReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	protected void onPairingStop() {
		// Overridden by subclasses

	}

	protected void onPairingBack() {
		// Overridden by subclasses
	}

	protected void onPairingStart() {
		// Overridden by subclasses
	}

	/**
	 * Pairing820iDeviceActivity.onPairingBack calls this with a null view, which is fine because
	 * the view is not used.
	 */
	public void onBackClicked(View view) {
		onBackPressed();
	}
}
