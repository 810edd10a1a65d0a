/*
 * Decides what to do when a whole-block request goes quiet. If every packet slot is marked
 * received, it stores the block, totals the bytes gathered so far and compares that with
 * activitySize. It then moves to the next block, saves the file, or only logs. If most packets
 * arrived, it switches to fetching packets one at a time. Otherwise it re-requests the block up to
 * a retry limit. All state lives in the shared engineer-mode object that the data receiver fills
 * in.
 */
package com.melridor.run.second.ui;

import java.util.ArrayList;

class Device790BlockTimeoutTask implements Runnable {
    final Device790DetailActivityEngineerMode engineerMode;

    Device790BlockTimeoutTask(Device790DetailActivityEngineerMode engineerMode) {
        this.engineerMode = engineerMode;
    }

    @Override
    public void run() {
        // Counts the true entries in packetReceived and compares that count with blockPacketCount.
        int confirmSize = 0;
        for (boolean flag : engineerMode.packetReceived)
            confirmSize += flag ? 1 : 0;
        if (confirmSize == engineerMode.blockPacketCount) {
            // The current packetList object is added as the next entry of blockData.
            engineerMode.blockData.add(engineerMode.packetList);
            int currentSize = 0;
            // Each full packet holds 0x13 (19) bytes, the same size the receiver accepts, and only
            // the last packet of a block may be shorter. A block of 3 packets whose last one has 7
            // bytes gives 2*19+7 = 45. A block of one packet counts that packet's real length.
            for (ArrayList<byte[]> packetList : engineerMode.blockData) {
                int size = packetList.size();
                if(size == 1) {
                    currentSize += packetList.get(0).length;
                } else {
                    currentSize += (size-1) * 0x13;
                    currentSize += packetList.get(size-1).length;
                }
            }
            engineerMode.appendLog(true, " -- get Block equal:" + String.valueOf(engineerMode.packetCounter) + String.format(", %d/%d", engineerMode.packetList.size(), engineerMode.blockPacketCount));
            engineerMode.appendLog(true, " - mCurrentFileSize:" + String.valueOf(engineerMode.activitySize) + ", currentSize:" + String.valueOf(currentSize));
            // activitySize is the expected file size. A smaller total means more blocks remain, so
            // the retry counter is reset and the next block index is requested.
            if(engineerMode.activitySize > currentSize) {
                engineerMode.packetCounter = 0;
                engineerMode.currentBlockIndex++;
                engineerMode.getActivityBlock();
            } else if(engineerMode.activitySize == currentSize) {
                engineerMode.saveBlockToFile();
            } else {
                // A total larger than expected is only logged; nothing further is requested from
                // here.
                engineerMode.appendLog(true, " - uncatch, mCurrentFileSize < currentSize");
            }
        } else if (confirmSize > engineerMode.blockPacketCount*0.75){
            engineerMode.appendLog(true, " - confirmSize:" + String.valueOf(confirmSize) + ", mPacketCount:" + String.valueOf(engineerMode.blockPacketCount));
            engineerMode.getActivityBlockPacket();
        } else {
            engineerMode.appendLog(true, " - ****** get block timeout:" + String.valueOf(engineerMode.packetCounter) + String.format(", %d/%d", engineerMode.packetList.size(), engineerMode.blockPacketCount));
            // The whole block is re-requested while packetCounter is below 5. After that the flow
            // stops here with only a log line.
            if (engineerMode.packetCounter < 5) {
                engineerMode.packetCounter++;
                engineerMode.getActivityBlock();
            } else {
                engineerMode.appendLog(true, " - max get block timeout count reach");
            }
        }
    }
}
