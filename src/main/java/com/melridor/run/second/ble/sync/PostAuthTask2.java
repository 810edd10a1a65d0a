/*
 * Runs on the UI thread after login. In cloud-sync mode it fetches cloud data when no activities
 * or fitness records are queued and uploads otherwise; outside that mode it starts activity
 * transmission.
 */
package com.melridor.run.second.ble.sync;

class PostAuthTask2 implements Runnable {
	final AuthCallback owner;
	
	PostAuthTask2(AuthCallback owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		if(owner.service.cloudSyncing) {
			if(owner.service.activities.size() == 0 && owner.service.fitnessRecords.size() == 0) {
				owner.service.fetchCloudData();
			} else {
				owner.service.uploadActivities();
			}
		} else {
			owner.service.startActivityTransmission();
		}
	}
}
