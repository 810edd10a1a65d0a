package com.melridor.run.second.ble.sync;

import com.melridor.run.second.ble.gatt.CareWatchConfig;

/**
 * Requests the fitness data again while the sync is still waiting for it.
 */
class FitnessDataTask implements Runnable {
  /**
   * The request is sent again only if the sync has not moved past the fitness data step, and
   * waitingForData is set first so the reply is expected.
   */
  final RunSyncServiceForCareWatch service;

  FitnessDataTask(RunSyncServiceForCareWatch runSyncServiceForCareWatch) {
    this.service = runSyncServiceForCareWatch;
  }

  @Override
  public void run() {
    if (this.service.state == RunSyncServiceForCareWatch.SyncState.GetFitnessData) {
      this.service.waitingForData = true;
      CareWatchConfig.profile.readRssi();
    }
  }
}
