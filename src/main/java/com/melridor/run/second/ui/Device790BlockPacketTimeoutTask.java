/*
 * Retry task for the single-packet stage of a block download. When a packet has arrived since it
 * was posted, it asks for packets again. Otherwise it counts the timeout in receivedPackets and
 * asks again while that count is below 5. At the limit it pads the missing slots, clears all flags
 * and hands control to nextActivityRunnable. It works on the engineer-mode screen's shared fields,
 * which the data receiver also writes.
 */
package com.melridor.run.second.ui;

/**
 * 向裝置取資料的過程中是否有逾時，目的以藉由自動重送來取得未成功的資料
 */
class Device790BlockPacketTimeoutTask implements Runnable {
    final Device790DetailActivityEngineerMode engineerMode;

    Device790BlockPacketTimeoutTask(Device790DetailActivityEngineerMode engineerMode) {
        this.engineerMode = engineerMode;
    }

    @Override
    public void run() {
        // The data receiver sets this flag whenever a valid packet arrives in the
        // GetActivityBlockPacket step, so an arrival counts as progress and does not use up a
        // retry.
        if (engineerMode.waitingForPacket) {
            engineerMode.getActivityBlockPacket();
        } else {
            engineerMode.appendLog(true,  " -//- ****** get block packet timeout:" + String.valueOf(engineerMode.receivedPackets));
            // If the count starts at 0, timeouts at counts 0 to 4 each retry, and the sixth
            // timeout in a row gives up.
            if (engineerMode.receivedPackets < 5) {
                engineerMode.receivedPackets++;
                engineerMode.getActivityBlockPacket();
            } else {
                engineerMode.appendLog(true,  " -//- max get block packet timeout count reach");
                // After the limit, placeholders are added for missing packets and flags cleared,
                // and the next-step runnable is posted once.
                for (int i = 0; i < engineerMode.blockPacketCount; i++) {
                    if (!engineerMode.packetReceived[i]) {
                        // This appends to the end of packetList rather than setting index i, so
                        // one one-byte array is added per missing slot.
                        engineerMode.packetList.add(new byte[1]);
                    }
                    // Every index is cleared, received or not, so the next block starts with no
                    // slot marked as received.
                    engineerMode.packetReceived[i] = false;
                }
                engineerMode.packetHandler.post(engineerMode.nextActivityRunnable);
            }
        }
    }
}
