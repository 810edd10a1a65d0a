/*
 * Holds the sync listener's back action as a Runnable, used to leave the search screen on the UI
 * thread.
 */
package com.melridor.run.second.ui;

class Searh110iPlusBackRunnable implements Runnable {
	
	final Searh110iPlusSyncListener listener;
	
	Searh110iPlusBackRunnable(Searh110iPlusSyncListener p1) {
		super();
		listener = p1;
	}

	@Override
	public void run() {
				listener.activity.onBackClicked(null);
			}
}
