package com.melridor.run.second.ble.sync;

import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.util.RunUtils;

/**
 * Checks NMEA download progress once a second and re-requests missing laps.
 */
class NmeaProgressTask implements Runnable {
    final RunSyncServiceForXPRO service;

    NmeaProgressTask(RunSyncServiceForXPRO runSyncServiceForXPRO) {
        service = runSyncServiceForXPRO;
    }

	@Override
	public void run() {
		if (service.syncState == RunSyncServiceForXPRO.SyncCommand.GetActivityNmeaData) {
        	int downloadedLapCount = ((ActivityRecord) service.activities.get(service.activityIndex)).getLaps().getEntries().size();
            int totalLapCount = ((ActivityRecord) service.activities.get(service.activityIndex)).getLapCount();
            // Done once three times the downloaded lap entries reach the expected lap count, e.g.
            // 4 entries for 12 laps.
            if (downloadedLapCount * 3 >= totalLapCount) {
            	service.finishNmeaDownload();
            } else {
            	service.syncRetries++;
            	if (service.syncState == RunSyncServiceForXPRO.SyncCommand.GetActivityNmeaData) {
            		// Each check without enough laps uses one retry; past retryLimit the whole
            		// sync fails.
            		if (service.syncRetries <= service.retryLimit) {
                        // The request repeats the activity's update time as little-endian bytes
                        // along with the lap counts so far.
                        service.sendNmeaChunk(RunUtils.toLittleEndianTimestampBytes(((ActivityRecord) service.activities.get(service.activityIndex)).getUpdateTime()), downloadedLapCount, totalLapCount);
                        service.nmeaHandler.postDelayed(service.nmeaTask, 1000L);
            		} else service.onSyncFailed();
            	}
            }
        }
	}
}
