/*
 * Calls completePairing on the pairing activity. PairingSyncCallback posts it to the UI thread
 * when login fails.
 */
package com.melridor.run.second.ui;

class PairingFailRunnable implements Runnable {

	final PairingSyncCallback parent;

	PairingFailRunnable(PairingSyncCallback pairingSyncCallback) {
		parent = pairingSyncCallback;
	}
	
	@Override
	public void run() {
		parent.activity.completePairing();
	}
}
