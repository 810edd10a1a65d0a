/*
 * Wraps the pairing callback's back action in a Runnable so that it can be queued onto the UI
 * thread.
 */
package com.melridor.run.second.ui;

class CareWatchBackRunnable implements Runnable {
	
	final CareWatchPairingCallback syncListener;
	
	CareWatchBackRunnable(CareWatchPairingCallback p1) {
		super();
		syncListener = p1;
	}

	@Override
	public void run() {
				syncListener.activity.onBackClicked(null);
			}
}
