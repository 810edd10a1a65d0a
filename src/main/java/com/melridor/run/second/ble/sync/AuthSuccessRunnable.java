/*
 * Chooses the next sync step on the UI thread after a successful cloud login, reading all state
 * through the callback's service.
 */
package com.melridor.run.second.ble.sync;

class AuthSuccessRunnable implements Runnable {
        final CloudAuthCallback owner;

        AuthSuccessRunnable(CloudAuthCallback callback) {
            owner = callback;
        }

        @Override
        public void run() {
            // While finishing, only the cloud step runs and the method returns; in any other state
            // the service starts activity transmission instead.
            if (owner.service.syncFinishing) {
                // nothing to upload: go straight to fetching new cloud data
                if (owner.service.activityList.size() == 0 && owner.service.cloudDataList.size() == 0) {
                    owner.service.fetchNewDataFromCloud();
                    return;
                } else {
                    owner.service.uploadToCloud();
                    return;
                }
            }
            owner.service.startActivityTransmission();
        }
    }
