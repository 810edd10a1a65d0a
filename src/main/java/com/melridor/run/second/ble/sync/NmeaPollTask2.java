/*
 * Polls the NMEA transfer for the current activity, but only in the GetActivityNmeaData state. It
 * either sends the end acknowledgement or requests another chunk, keyed by the activity's start
 * time. After a request it reposts service.nmeaRetryTask on nmeaHandler after one second. Each
 * request raises retryCount, and once that passes defaultTimeout the sync fails.
 */
package com.melridor.run.second.ble.sync;

import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.util.RunUtils;

class NmeaPollTask2 implements Runnable {
	final RunSyncServiceFor110i service;
	
	NmeaPollTask2(RunSyncServiceFor110i service) {
		this.service = service;
	}
	
	@Override
	public void run() {
		if(service.syncState == RunSyncServiceFor110i.SyncState.GetActivityNmeaData) {
			int index = ((ActivityRecord) service.activities.get(service.activityIndex)).getTrack().getPoints().size();
			int totalNmeaRecords = ((ActivityRecord) service.activities.get(service.activityIndex)).getNmeaCount();
			// Each stored track point counts as three NMEA records: with 40 points and 120
			// records, 120 >= 120 ends the transfer, while 39 points (117) asks for more starting
			// at index 39.
			if(index*3 >=totalNmeaRecords){
				service.sendEndAckNoTimeout();
			}else{			
				++service.retryCount;
				if(service.syncState == RunSyncServiceFor110i.SyncState.GetActivityNmeaData) {
					if (service.retryCount <= service.defaultTimeout) {
						byte[] data = RunUtils.toLittleEndianTimestampBytes(
								((ActivityRecord) service.activities.get(service.activityIndex)).getStartTime()
						);
						service.sendNmeaChunk(data, index,totalNmeaRecords);
						service.nmeaHandler.postDelayed(service.nmeaRetryTask, 1000);
					} else {
						service.onSyncFailed();
					}
				}
			}
		}
	}
}
