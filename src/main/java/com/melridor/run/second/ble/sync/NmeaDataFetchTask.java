/*
 * Runs once a second while the sync is in the NMEA stage and compares the received track points
 * with the activity's NMEA count. It ends the stage when enough have arrived and fails the sync
 * after too many tries. Otherwise it requests more data and re-posts itself.
 */
package com.melridor.run.second.ble.sync;

import com.melridor.run.second.util.RunUtils;

/** Polls the watch for NMEA data until the current activity's records are complete. */
class NmeaDataFetchTask implements Runnable {
    final RunSyncServiceFor820i service;

    NmeaDataFetchTask(RunSyncServiceFor820i service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Any other state ends the loop, because no re-post happens.
        if (this.service.syncState != RunSyncServiceFor820i.SyncState.GetActivityNmeaData) {
            return;
        }
        int count = this.service.activities.get(this.service.activityIndex).getTrack().getPoints().size();
        int totalLength2 = this.service.activities.get(this.service.activityIndex).getNmeaCount();
        // Each track point counts as three NMEA records. For example, 40 points give 120, which
        // ends the stage when the NMEA count is 120 or less.
        int received = count * 3;
        if (received >= totalLength2) {
            this.service.sendEndCommand();
            return;
        }
        this.service.syncRetryCount++;
        if (this.service.syncState != RunSyncServiceFor820i.SyncState.GetActivityNmeaData) {
            return;
        }
        // At one run per second, failing once the retry count exceeds timeoutSeconds bounds the
        // stage to roughly that many seconds.
        if (this.service.syncRetryCount > this.service.timeoutSeconds) {
            this.service.failSync();
            return;
        }
        this.service.sendNmeaChunk(RunUtils.toLittleEndianTimestampBytes(this.service.activities
                .get(this.service.activityIndex).getStartTime()), count, totalLength2);
        this.service.nmeaHandler.postDelayed(this.service.nmeaTask, 1000L);
    }
}
