package com.melridor.run.second.ble.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the raw BLE notifications for the 790 and routes each one by the current SyncState;
 * nothing is handled while receiverActive is false.
 */
class DataReceiver extends BroadcastReceiver {
    final RunSyncServiceFor790 service;

    DataReceiver(RunSyncServiceFor790 runSyncServiceFor790) {
        this.service = runSyncServiceFor790;
    }

    /**
     * Guards writes into currentBlock and packetFlags: the index must be below packetCount and
     * also fit both arrays, which can be null or shorter.
     */
    private boolean isIndexInBlock(int index) {
        return index < this.service.packetCount
                && this.service.packetFlags != null && index < this.service.packetFlags.length
                && this.service.currentBlock != null && index < this.service.currentBlock.size();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (this.service.receiverActive) {
            // Any other action goes on to the error-count check at the end.
            if (intent.getAction().equals("ACTION_DATA_AVAILABLE_790")) {
                byte[] byteArrayExtra = intent.getByteArrayExtra("RECEIVE_RAWDATA");
                if (byteArrayExtra != null && byteArrayExtra.length != 0) {
                    if (this.service.state == RunSyncServiceFor790.SyncState.GetTotalActivityRecords) {
                        // A 14-byte packet is one record header, and a 3-byte packet marks the end
                        // of the header list; other lengths are ignored.
                        if (byteArrayExtra.length == 14) {
                            // Each header pushes the 1 s record timeout back, so it only fires
                            // after headers stop coming.
                            this.service.recordHandler.removeCallbacks(this.service.recordTimeoutTask);
                            if (RunSyncServiceFor790.isValidPacket(this.service, byteArrayExtra)) {
                                this.service.recordHeaders.add(byteArrayExtra);
                                // Progress uses a placeholder size of 100 and 0 bytes, because no
                                // record is downloading yet.
                                this.service.syncListener.report("UpdateNmea", this.service.recordHeaders.size(), this.service.recordIndex + 1, 100, 0);
                            }
                            this.service.recordHandler.postDelayed(this.service.recordTimeoutTask, 1000);
                            return;
                        } else if (byteArrayExtra.length == 3) {
                            this.service.recordHandler.removeCallbacks(this.service.recordTimeoutTask);
                            // An empty header list means nothing new on the device; otherwise
                            // downloading starts at the first header.
                            if (this.service.recordHeaders.size() == 0) {
                                this.service.onNoNewRecords();
                                return;
                            } else {
                                this.service.recordIndex = 0;
                                this.service.downloadRecord();
                                return;
                            }
                        } else {
                            return;
                        }
                    } else if (this.service.state == RunSyncServiceFor790.SyncState.GetActivityBlock) {
                        // A packet of one byte or less has no payload after the index byte.
                        if (byteArrayExtra.length <= 1) {
                            return;
                        }
                        // the first byte is the packet index, the rest is the payload
                        byte[] payload = new byte[(byteArrayExtra.length - 1)];
                        for (int i = 0; i < payload.length; i++) {
                            payload[i] = byteArrayExtra[i + 1];
                        }
                        // The block check is cancelled here and re-armed below, so it fires only 5
                        // s after the last packet or at once after a bad one.
                        this.service.blockHandler.removeCallbacks(this.service.blockCheckTask);
                        // Masked to 0-255 so that index bytes above 127 do not turn negative.
                        int index = byteArrayExtra[0] & 255;
                        // A payload must be 19 bytes, or exactly lastPacketSize and only for the
                        // final index; anything else makes the block check run at once.
                        if (isIndexInBlock(index) && (payload.length == 19 || (payload.length == this.service.lastPacketSize && index == this.service.packetCount - 1))) {
                            this.service.currentBlock.set(index, payload);
                            this.service.packetFlags[index] = true;
                            // A resend of the same index overwrites the earlier copy and keeps the
                            // flag set, so nothing is counted twice.
                            this.service.blockHandler.postDelayed(this.service.blockCheckTask, 5000);
                            return;
                        }
                        this.service.blockHandler.post(this.service.blockCheckTask);
                        return;
                    } else if (this.service.state == RunSyncServiceFor790.SyncState.GetActivityBlockPacket) {
                        if (byteArrayExtra.length > 1) {
                            byte[] payload = new byte[(byteArrayExtra.length - 1)];
                            for (int i = 0; i < payload.length; i++) {
                                payload[i] = byteArrayExtra[i + 1];
                            }
                            this.service.packetHandler.removeCallbacks(this.service.packetCheckTask);
                            int index = byteArrayExtra[0] & 255;
                            if (isIndexInBlock(index) && (payload.length == 19 || (payload.length == this.service.lastPacketSize && index == this.service.packetCount - 1))) {
                                // Tells the packet check that this round made progress, so its
                                // retry counter is not used.
                                this.service.packetReceived = true;
                                this.service.currentBlock.set(index, payload);
                                this.service.packetFlags[index] = true;
                                this.service.packetHandler.postDelayed(this.service.packetCheckTask, 5000);
                                return;
                            }
                            this.service.packetHandler.post(this.service.packetCheckTask);
                            return;
                        } else if (byteArrayExtra.length == 1) {
                            // Both branches do the same thing: any single-byte reply, 4 or
                            // otherwise, runs the packet check at once.
                            switch (byteArrayExtra[0]) {
                                case 4:
                                    this.service.packetHandler.removeCallbacks(this.service.packetCheckTask);
                                    this.service.packetHandler.post(this.service.packetCheckTask);
                                    return;
                                default:
                                    this.service.packetHandler.removeCallbacks(this.service.packetCheckTask);
                                    this.service.packetHandler.post(this.service.packetCheckTask);
                                    return;
                            }
                        } else {
                            return;
                        }
                    } else {
                        // In other states only a first byte of 14 matters, and only while
                        // connecting.
                        switch (byteArrayExtra[0]) {
                            case 14:
                                if (this.service.state == RunSyncServiceFor790.SyncState.ConnectionDevice) {
                                    this.service.onDeviceConnected();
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
            // A non-null obj means the state is outside connecting, marking and end; only those
            // states stop once errorCount reaches 10.
            Object obj = (this.service.state == RunSyncServiceFor790.SyncState.ConnectionDevice || this.service.state == RunSyncServiceFor790.SyncState.MarkRunActivity || this.service.state == RunSyncServiceFor790.SyncState.End) ? null : 1;
            if (obj != null && this.service.errorCount >= 10) {
                this.service.stopSync();
            }
        }
    }
}
