/*
 * Holds the sync listener's back action as a Runnable so that it can be queued onto the UI thread.
 */
package com.melridor.run.second.ui;

class Searh790BackRunnable implements Runnable {
	
	final Searh790SyncListener syncListener;
	
	Searh790BackRunnable(Searh790SyncListener p1) {
		super();
		syncListener = p1;
	}

	@Override
	public void run() {
				syncListener.activity.onBackClicked(null);
			}
}
