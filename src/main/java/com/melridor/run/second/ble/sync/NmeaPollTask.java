/*
 * Polls NMEA transfer progress for the current activity. It ends the transfer once enough points
 * have arrived; otherwise it re-requests from the current offset and reschedules itself on
 * nmeaHandler.
 */
package com.melridor.run.second.ble.sync;

import com.melridor.run.second.util.RunUtils;

class NmeaPollTask implements Runnable {
	final RunSyncServiceForCareWatch service;

	NmeaPollTask(RunSyncServiceForCareWatch runSyncService) {
		this.service = runSyncService;
	}

	@Override
	public void run() {
		// Acts only while the sync is still in the NMEA step, so a run that arrives after a state
		// change does nothing.
		if (this.service.state == RunSyncServiceForCareWatch.SyncState.GetActivityNmeaData) {
			int currentOffset = this.service.activities
					.get(this.service.activityIndex).getTrack().getPoints().size();
			int totalSize = this.service.activities.get(this.service.activityIndex)
					.getNmeaCount();
			// Progress is the received point count times three, compared with the activity's NMEA
			// count; with 10 points and a count of 30, 30 >= 30 ends the transfer.
			if (currentOffset * 3 >= totalSize) {
				this.service.sendTransmissionEndSilently();
			} else {
				RunSyncServiceForCareWatch watch = this.service;
				watch.retryCount++;
				if (this.service.state == RunSyncServiceForCareWatch.SyncState.GetActivityNmeaData) {
					// A chunk is re-requested with a one-second timeout until retries exceed
					// maxRetries, then the sync fails.
					if (this.service.retryCount <= this.service.maxRetries) {
						// The request passes the activity's start time as little-endian bytes, the
						// current point count as the offset, and the total count.
						this.service.sendNmeaChunk(
								RunUtils.toLittleEndianTimestampBytes(
										this.service.activities.get(this.service.activityIndex).getStartTime()),
								currentOffset, totalSize);
						this.service.nmeaHandler.postDelayed(
								this.service.nmeaPollTask,
								1000L);
					} else {
						this.service.onSyncFailed();
					}
				}
			}
		}
	}
}
