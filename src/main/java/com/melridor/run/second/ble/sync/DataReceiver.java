/*
 * Broadcast receiver that feeds raw device bytes into the 790 sync state machine while a sync
 * runs. In GetTotalActivityRecords it collects 14-byte activity entries until a 3-byte end frame
 * arrives. In GetActivityBlock and GetActivityBlockPacket it stores indexed 19-byte packets into
 * blockPackets and packetReceived, and reschedules blockVerifyTask or blockRequestTask so they run
 * after five seconds without valid data, or at once on a bad packet. Other broadcast actions count
 * toward failure only once connectRetries reaches ten.
 */
package com.melridor.run.second.ble.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DataReceiver extends BroadcastReceiver {
    final RunSyncServiceFor790 service;

    DataReceiver(RunSyncServiceFor790 runSyncServiceFor790) {
        this.service = runSyncServiceFor790;
    }

    /**
     * True only when index is below packetCount and both per-block arrays exist and are long
     * enough, so the set calls below stay in range; blockPackets must already hold one slot per
     * packet, because set does not grow the list.
     */
    private boolean isIndexInBlock(int index) {
        return index < this.service.packetCount
                && this.service.packetReceived != null && index < this.service.packetReceived.length
                && this.service.blockPackets != null && index < this.service.blockPackets.size();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive while no sync is running are dropped.
        if (this.service.syncing) {
            if (intent.getAction().equals("ACTION_DATA_AVAILABLE_790")) {
                byte[] byteArrayExtra = intent.getByteArrayExtra("RECEIVE_RAWDATA");
                if (byteArrayExtra != null && byteArrayExtra.length != 0) {
                    if (this.service.state == RunSyncServiceFor790.SyncState.GetTotalActivityRecords) {
                        // Each entry restarts the one-second commandTask timer, so the timer fires
                        // only after a pause in the stream of entries.
                        if (byteArrayExtra.length == 14) {
                            this.service.commandHandler.removeCallbacks(this.service.commandTask);
                            if (this.service.isNewActivity(byteArrayExtra)) {
                                this.service.activities.add(byteArrayExtra);
                                this.service.callback.onProgress("UpdateNmea", this.service.activities.size(), this.service.activityIndex + 1, 100, 0);
                            }
                            this.service.commandHandler.postDelayed(this.service.commandTask, 1000);
                            return;
                        } else if (byteArrayExtra.length == 3) {
                            this.service.commandHandler.removeCallbacks(this.service.commandTask);
                            if (this.service.activities.size() == 0) {
                                this.service.onNothingToSync();
                                return;
                            } else {
                                this.service.activityIndex = 0;
                                this.service.processActivity();
                                return;
                            }
                        } else {
                            return;
                        }
                    } else if (this.service.state == RunSyncServiceFor790.SyncState.GetActivityBlock) {
                        if (byteArrayExtra.length <= 1) {
                            return;
                        }
                        // the first byte is the packet index, the rest is the payload
                        byte[] payload = new byte[(byteArrayExtra.length - 1)];
                        for (int i = 0; i < payload.length; i++) {
                            payload[i] = byteArrayExtra[i + 1];
                        }
                        this.service.blockHandler.removeCallbacks(this.service.blockVerifyTask);
                        // Masking with 255 reads the index byte as a value from 0 to 255 instead
                        // of a negative number.
                        int index = byteArrayExtra[0] & 255;
                        // Example with packetCount 4 and lastPacketSize 7: index 3 with 7 bytes is
                        // stored, index 1 with 7 bytes is rejected, and so is any index of 4 or
                        // more.
                        if (isIndexInBlock(index) && (payload.length == 19 || (payload.length == this.service.lastPacketSize && index == this.service.packetCount - 1))) {
                            this.service.blockPackets.set(index, payload);
                            this.service.packetReceived[index] = true;
                            this.service.blockHandler.postDelayed(this.service.blockVerifyTask, 5000);
                            return;
                        }
                        // A rejected packet runs the block check at once, which then asks for the
                        // missing packets or for the whole block.
                        this.service.blockHandler.post(this.service.blockVerifyTask);
                        return;
                    } else if (this.service.state == RunSyncServiceFor790.SyncState.GetActivityBlockPacket) {
                        if (byteArrayExtra.length > 1) {
                            byte[] payload = new byte[(byteArrayExtra.length - 1)];
                            for (int i = 0; i < payload.length; i++) {
                                payload[i] = byteArrayExtra[i + 1];
                            }
                            this.service.blockRequestHandler.removeCallbacks(this.service.blockRequestTask);
                            int index = byteArrayExtra[0] & 255;
                            if (isIndexInBlock(index) && (payload.length == 19 || (payload.length == this.service.lastPacketSize && index == this.service.packetCount - 1))) {
                                // BlockRequestTask reads waitingForBlock to ask for the next
                                // packet without spending a retry.
                                this.service.waitingForBlock = true;
                                this.service.blockPackets.set(index, payload);
                                this.service.packetReceived[index] = true;
                                this.service.blockRequestHandler.postDelayed(this.service.blockRequestTask, 5000);
                                return;
                            }
                            this.service.blockRequestHandler.post(this.service.blockRequestTask);
                            return;
                        } else if (byteArrayExtra.length == 1) {
                            // A one-byte status frame runs the request task at once; code 4 and
                            // every other value take the same path.
                            switch (byteArrayExtra[0]) {
                                case 4:
                                    this.service.blockRequestHandler.removeCallbacks(this.service.blockRequestTask);
                                    this.service.blockRequestHandler.post(this.service.blockRequestTask);
                                    return;
                                default:
                                    this.service.blockRequestHandler.removeCallbacks(this.service.blockRequestTask);
                                    this.service.blockRequestHandler.post(this.service.blockRequestTask);
                                    return;
                            }
                        } else {
                            return;
                        }
                    } else {
                        // Outside the block states, only a frame that starts with 14 matters, and
                        // only while connecting, where it starts the activity count request.
                        switch (byteArrayExtra[0]) {
                            case 14:
                                if (this.service.state == RunSyncServiceFor790.SyncState.ConnectionDevice) {
                                    this.service.requestActivityCount();
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    }
                }
                return;
            }
            // obj is non-null in every state except ConnectionDevice, MarkRunActivity and End; in
            // those other states, any other broadcast action fails the sync once connectRetries is
            // ten or more.
            Object obj = (this.service.state == RunSyncServiceFor790.SyncState.ConnectionDevice || this.service.state == RunSyncServiceFor790.SyncState.MarkRunActivity || this.service.state == RunSyncServiceFor790.SyncState.End) ? null : 1;
            if (obj != null && this.service.connectRetries >= 10) {
                this.service.onSyncFailed();
            }
        }
    }
}
