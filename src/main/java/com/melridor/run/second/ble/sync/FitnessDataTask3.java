/*
 * Acts only in the GetFitnessData state: it marks the service connected and requests an RSSI read
 * from the shared device config.
 */
package com.melridor.run.second.ble.sync;

import com.melridor.run.second.ble.gatt.Watch110iConfig;

class FitnessDataTask3 implements Runnable {
	final RunSyncServiceFor110i service;
	
	FitnessDataTask3(RunSyncServiceFor110i service) {
		this.service = service;
	}
	
	@Override
	public void run() {
		if(service.syncState == RunSyncServiceFor110i.SyncState.GetFitnessData) {
			service.connected = true;
			Watch110iConfig.DEVICE_CONFIG.readRssi();
		}
	}
}
