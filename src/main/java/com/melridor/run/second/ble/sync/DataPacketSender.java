/*
 * Writes one BLE packet of the current EPO record on each run, walking a 73-byte record in slices
 * of up to 19 bytes. It re-posts itself every 10 ms until byte 73 is reached, then arms the
 * command timeout. It reads and advances the service's epoChunkIndex, reads the record selected by
 * epoSentCount, and rotates pendingCount.
 */
package com.melridor.run.second.ble.sync;

import com.melridor.run.second.ble.gatt.BleManager;
import com.melridor.run.second.util.RunUtils;

/** Sends one chunk of EPO data with a rotating bit-pattern tag. */
class DataPacketSender implements Runnable {
    final RunSyncServiceFor820i service;
    private final int firstIndex;
    private final int maxPayload;
    private final int retryLimit;

    DataPacketSender(RunSyncServiceFor820i service) {
        this.service = service;
        this.firstIndex = 1;
        this.maxPayload = 19;
        this.retryLimit = 10;
    }

    @Override
    public void run() {
        // The array is one byte longer for the header. Example: at index 57, 57+19=76 exceeds 73,
        // so the slice is 16 bytes.
        int chunkSize = this.service.epoChunkIndex + 19 > 73 ? 73 - this.service.epoChunkIndex : 19;
        byte[] chunk = new byte[chunkSize + 1];
        int cursor;
        // The first packet spends three bytes on its header, so it copies only 17 record bytes;
        // the following starts are 17, 36, 55, then 73.
        if (this.service.epoChunkIndex == 0) {
            chunk[0] = toCommandByte("01");
            chunk[1] = 77;
            chunk[2] = BleManager.statusByte;
            cursor = 3;
        } else {
            // Later packets are tagged "10" when this slice reaches byte 73 and "11" otherwise.
            chunk[0] = toCommandByte(this.service.epoChunkIndex + chunkSize == 73 ? "10" : "11");
            cursor = 1;
        }
        for (int i = cursor; i < chunk.length; i++) {
            chunk[i] = this.service.epoRecords[this.service.epoSentCount][this.service.epoChunkIndex];
            this.service.epoChunkIndex++;
        }
        // The counter wraps to 0 after BIT_PATTERN_MAX_INDEX. It is advanced after the header is
        // built, so each header carries the earlier value.
        this.service.pendingCount = this.service.pendingCount >= RunUtils.BIT_PATTERN_MAX_INDEX
                ? 0 : this.service.pendingCount + 1;
        BleManager.writeData(chunk);
        if (this.service.epoChunkIndex != 73) {
            this.service.epoHandler.postDelayed(this.service.epoSendTask, 10L);
        } else {
            this.service.commandHandler.postDelayed(this.service.commandTimeoutTask, 1000L);
        }
    }

    private byte toCommandByte(String pattern1) {
        // The header byte is the two command bits, a zero bit and the pattern picked by
        // pendingCount, parsed as a binary string.
        return RunUtils.binaryToByte(pattern1 + "0" + RunUtils.BIT_PATTERNS[this.service.pendingCount]);
    }
}
