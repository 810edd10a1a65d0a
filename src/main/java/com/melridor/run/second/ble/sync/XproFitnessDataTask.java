/*
 * In the GetFitnessData state, it flags fitness data as pending and starts an RSSI read on the
 * shared XPRO GATT profile. In any other state it does nothing.
 */
package com.melridor.run.second.ble.sync;

import com.melridor.run.second.ble.gatt.XProConfig;

class XproFitnessDataTask implements Runnable {
    final RunSyncServiceForXPRO service;

    XproFitnessDataTask(RunSyncServiceForXPRO runSyncServiceForXPRO) {
        service = runSyncServiceForXPRO;
    }

    @Override
    public void run() {
    	if (service.state == RunSyncServiceForXPRO.SyncCommand.GetFitnessData) {
            service.fitnessPending = true;
            XProConfig.profile.readRssi();
        }
    }
}
