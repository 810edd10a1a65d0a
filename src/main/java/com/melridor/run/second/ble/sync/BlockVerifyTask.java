/*
 * Checks a collected block of device packets. When every packet is flagged, it adds the block to
 * receivedBlocks, totals the bytes over all blocks so far and compares that total with
 * activitySize to request the next block, finish, or restart the activity. Otherwise it asks for
 * the missing packets or re-requests the block, failing after five retries.
 */
package com.melridor.run.second.ble.sync;

import java.util.ArrayList;

class BlockVerifyTask implements Runnable {
    final RunSyncServiceFor790 service;

    BlockVerifyTask(RunSyncServiceFor790 runSyncServiceFor790) {
        this.service = runSyncServiceFor790;
    }

    @Override
    public void run() {
        int i = 0;
        for (boolean z : this.service.packetReceived) {
            i += z ? 1 : 0;
        }
        int totalLength;
        if (i == this.service.packetCount) {
            this.service.receivedBlocks.add(this.service.blockPackets);
            totalLength = 0;
            // every packet holds 19 bytes, only the last packet of a block may be shorter
            for (ArrayList block : this.service.receivedBlocks) {
                int size = block.size();
                if (size == 1) {
                    totalLength = totalLength + ((byte[]) block.get(0)).length;
                } else {
                    // Example: a block of three packets whose last packet has 7 bytes adds 2 * 19
                    // + 7 = 45; the sum covers every block received so far, not just the newest.
                    totalLength = ((size - 1) * 19) + (totalLength + ((byte[]) block.get(size - 1)).length);
                }
            }
            this.service.callback.onProgress("UpdateNmea", this.service.activities.size(), this.service.activityIndex + 1, this.service.activitySize, totalLength);
            if (this.service.activitySize > totalLength) {
                this.service.blockRetryCount = 0;
                RunSyncServiceFor790 runSyncServiceFor790 = this.service;
                runSyncServiceFor790.blockIndex = runSyncServiceFor790.blockIndex + 1;
                this.service.requestBlock();
            } else if (this.service.activitySize == totalLength) {
                this.service.onBlockComplete();
            } else {
                this.service.processActivity();
            }
        } else if (((double) i) > ((double) this.service.packetCount) * 0.75d) {
            this.service.requestNextPacket();
        } else if (this.service.blockRetryCount < 5) {
            RunSyncServiceFor790 runSyncServiceFor790 = this.service;
            runSyncServiceFor790.blockRetryCount = runSyncServiceFor790.blockRetryCount + 1;
            this.service.requestBlock();
        } else {
            this.service.onSyncFailed();
        }
    }
}
