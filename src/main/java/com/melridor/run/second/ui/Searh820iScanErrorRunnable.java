/*
 * Switches the search activity to its error state and redraws it; the stop-scan task queues it on
 * the UI thread.
 */
package com.melridor.run.second.ui;

class Searh820iScanErrorRunnable implements Runnable {
	
	final Searh820iStopScanTask task;

	Searh820iScanErrorRunnable(Searh820iStopScanTask p1) {
		super();
		task = p1;
	}

	@Override
	public void run() {
		task.activity.state = Searh820iDeviceActivity.SearchState.error;
		task.activity.updateUi();
	}
}
