/*
 * Decides what happens when a single-packet request goes quiet: ask for the next packet, retry up
 * to five times, or give up on packets and hand the block to the block check.
 */
package com.melridor.run.second.ble.sync;

class BlockRequestTask implements Runnable {
    final RunSyncServiceFor790 service;

    BlockRequestTask(RunSyncServiceFor790 runSyncServiceFor790) {
        this.service = runSyncServiceFor790;
    }

    @Override
    public void run() {
        // waitingForBlock is set when a valid packet arrives in packet mode, so this path asks
        // again without spending a retry.
        if (this.service.waitingForBlock) {
            this.service.requestNextPacket();
        } else if (this.service.packetRetries < 5) {
            RunSyncServiceFor790 runSyncServiceFor790 = this.service;
            runSyncServiceFor790.packetRetries = runSyncServiceFor790.packetRetries + 1;
            this.service.requestNextPacket();
        } else {
            for (int i = 0; i < this.service.packetCount; i++) {
                this.service.blockPackets.add(new byte[1]);
                this.service.packetReceived[i] = false;
            }
            // The block check is posted once, after the loop.
            this.service.blockHandler.post(this.service.blockVerifyTask);
        }
    }
}
