/*
 * Chooses the next sync step once a cloud login has succeeded.
 */
package com.melridor.run.second.ble.sync;

class LoginSuccessTask implements Runnable {
	final CloudLoginCallback2 parent;

	LoginSuccessTask(CloudLoginCallback2 cloudLoginCallback) {
		this.parent = cloudLoginCallback;
	}

	@Override
	public void run() {
		// After the cloud phase has started, empty activity and fitness record lists mean nothing
		// to upload, so new data is fetched; before that, the watch transfer starts.
		if (this.parent.service.cloudStarted) {
			if (this.parent.service.activities.size() == 0
					&& this.parent.service.fitnessRecords.size() == 0) {
				this.parent.service.fetchNewDataFromCloud();
			} else {
				this.parent.service.uploadLaps();
			}
		} else {
			this.parent.service.startTransmission();
		}
	}
}
