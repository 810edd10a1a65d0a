/*
 * Marks the care-watch search as failed and refreshes its views; the stop-scan task queues it on
 * the UI thread.
 */
package com.melridor.run.second.ui;

class CareWatchScanErrorRunnable implements Runnable {
	
	final CareWatchStopScanTask task;

	CareWatchScanErrorRunnable(CareWatchStopScanTask p1) {
		super();
		task = p1;
	}

	@Override
	public void run() {
		task.activity.state = SearhCareWatchDeviceActivity.SearchState.error;
		task.activity.updateUi();
	}
}
