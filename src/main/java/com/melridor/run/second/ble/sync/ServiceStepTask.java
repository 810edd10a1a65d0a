/*
 * Runnable that ends the watch service's scan by calling finishScan when run.
 */
package com.melridor.run.second.ble.sync;

class ServiceStepTask implements Runnable {
  final RunSyncServiceForCareWatch service;

  ServiceStepTask(RunSyncServiceForCareWatch runSyncServiceForCareWatch) {
    this.service = runSyncServiceForCareWatch;
  }

  @Override
  public void run() {
    this.service.finishScan();
  }
}
