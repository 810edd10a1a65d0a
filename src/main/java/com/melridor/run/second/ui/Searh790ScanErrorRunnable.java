/*
 * Switches the search activity to its error phase and redraws it; the scan-finish task queues it
 * on the UI thread.
 */
package com.melridor.run.second.ui;

class Searh790ScanErrorRunnable implements Runnable {
	
	final Searh790ScanFinishRunnable task;
	
	Searh790ScanErrorRunnable(Searh790ScanFinishRunnable p1) {
		super();
		task = p1;
	}

	@Override
	public void run() {
				task.activity.phase = Searh790DeviceActivity.SearchPhase.error;
				task.activity.updateViewForPhase();
			}
}
