/*
 * Runs about once a second while NMEA track records of the current activity are fetched. It stops
 * the transfer once enough points have arrived, otherwise re-requests the rest until retries pass
 * the service's limit.
 */
package com.melridor.run.second.ble.sync;

import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.util.RunUtils;

class NmeaRetryRunnable implements Runnable {
        final RunSyncServiceFor110iPlus service;

        NmeaRetryRunnable(RunSyncServiceFor110iPlus syncService) {
            service = syncService;
        }

        @Override
        public void run() {
            // A run after the state has moved on does nothing, which also ends the rescheduling
            // chain.
            if (service.syncState == RunSyncServiceFor110iPlus.SyncState.GetActivityNmeaData) {
                int receivedCount = ((ActivityRecord) service.activityList.get(service.activityIndex))
                        .getTrack().getPoints().size();
                int totalCount = ((ActivityRecord) service.activityList.get(service.activityIndex))
                        .getNmeaCount();
                // A third of the expected count is enough: with 300 expected records, 100 received
                // points give 300 >= 300 and stop the transfer.
                if (receivedCount * 3 >= totalCount) {
                    service.sendStopCommandA();
                } else {
                    // Each failed poll counts toward syncTimeoutSeconds, so at one poll per second
                    // the limit reads roughly as seconds.
                    service.retryCount++;
                    if (service.syncState == RunSyncServiceFor110iPlus.SyncState.GetActivityNmeaData) {
                        if (service.retryCount > service.syncTimeoutSeconds) {
                            service.onSyncFailed();
                        } else {
                            // ask again for the records still missing
                            byte[] timeBytes = RunUtils.toLittleEndianTimestampBytes(
                                    ((ActivityRecord) service.activityList.get(service.activityIndex)).getStartTime());
                            // Asks for records from receivedCount up to totalCount of the
                            // activity, identified by its start time bytes.
                            service.sendNmeaChunk(timeBytes, receivedCount, totalCount);
                            // Reschedules itself one second later; the chain runs until the state
                            // changes, the transfer stops or the sync fails.
                            service.nmeaHandler.postDelayed(service.nmeaRetryRunnable, 1000);
                        }
                    }
                }
            }
        }
    }
