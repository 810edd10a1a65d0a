/*
 * Checks how far the NMEA track download for the current activity has progressed. When enough
 * points have arrived, it sends the final command. Otherwise it asks for the next chunk and
 * reschedules the NMEA runnable one second later, and the sync fails once attempts pass the retry
 * limit.
 */
package com.melridor.run.second.ble.sync;

import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.util.RunUtils;

class NmeaProgressTask implements Runnable {
    final RunSyncServiceForXPRO service;

    NmeaProgressTask(RunSyncServiceForXPRO runSyncServiceForXPRO) {
        service = runSyncServiceForXPRO;
    }

	@Override
	public void run() {
		if (service.state == RunSyncServiceForXPRO.SyncCommand.GetActivityNmeaData) {
        	int downloadedLapCount = ((ActivityRecord) service.activityRecords.get(service.activityIndex)).getTrack().getPoints().size();
            int totalLapCount = ((ActivityRecord) service.activityRecords.get(service.activityIndex)).getNmeaCount();
            // The download counts as done when points times three reach the NMEA count; for
            // example, 34 points against a count of 100 gives 102, which is at least 100.
            if (downloadedLapCount * 3 >= totalLapCount) {
            	service.sendFinalCommand();
            } else {
            	// Each incomplete pass uses up one attempt.
            	service.connectAttempts++;
            	if (service.state == RunSyncServiceForXPRO.SyncCommand.GetActivityNmeaData) {
            		if (service.connectAttempts <= service.retryLimit) {
                        // The request repeats the activity's start time as little-endian bytes
                        // along with the lap counts so far.
                        service.sendNmeaChunk(RunUtils.toLittleEndianTimestampBytes(((ActivityRecord) service.activityRecords.get(service.activityIndex)).getStartTime()), downloadedLapCount, totalLapCount);
                        service.nmeaHandler.postDelayed(service.nmeaRunnable, 1000L);
            		} else service.onSyncFailed();
            	}
            }
        }
	}
}
