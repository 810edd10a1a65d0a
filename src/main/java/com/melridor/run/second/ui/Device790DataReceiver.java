/*
 * BroadcastReceiver that sends each raw byte message from the 790 device to the handler for the
 * current syncStep. In the record-list step, 14-byte entries are collected until a 3-byte
 * terminator starts the first file download. In the two block steps, byte 0 is the packet index
 * and the rest is payload. Valid packets are stored in packetList, their flags in packetReceived
 * are set, and a 5-second quiet timer is restarted. Bad or terminating packets trigger the timer's
 * runnable at once. A device-info response starts the sync flow only in the ConnectionDevice step.
 */
package com.melridor.run.second.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收裝置送出來的資料
 */
class Device790DataReceiver extends BroadcastReceiver {
    final Device790DetailActivityEngineerMode engineerMode;

    Device790DataReceiver(Device790DetailActivityEngineerMode engineerMode) {
        super();
        this.engineerMode = engineerMode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String actionStr = intent.getAction();

        // Only this action is handled; any other action is just logged.
        if (actionStr.equals("ACTION_DATA_AVAILABLE_790")) {
            byte[] byteMessage = intent
                    .getByteArrayExtra("RECEIVE_RAWDATA");

            if (byteMessage != null && byteMessage.length != 0) {
                // 取得所有的活動紀錄
                if (engineerMode.syncStep == Device790DetailActivityEngineerMode.SyncStep.GetTotalActivityRecords) {
                    // A 14-byte message is taken as one activity record entry and a 3-byte message
                    // as the end of the list. Any other length is logged and ignored.
                    if (byteMessage.length == 14) {
                        engineerMode.appendLog(true, "GetTotalActivityRecords get file");
                        engineerMode.activityEntries.add(byteMessage);
                    } else if (byteMessage.length == 3) {
                        // 活動紀錄清單結束
                        if (engineerMode.activityEntries.size() == 0) {
                            engineerMode.appendLog(true, "GetTotalActivityRecords, size = 0");
                        } else {
                            engineerMode.appendLog(true, "GetTotalActivityRecords end, Total files:"
                                    + String.valueOf(engineerMode.activityEntries.size()));
                            // The download starts from the first collected entry. An empty list
                            // logs and goes no further.
                            engineerMode.currentActivityIndex = 0;
                            engineerMode.getActivityFile();
                        }
                    } else {
                        engineerMode.appendLog(true, "uncatch, GetTotalActivityRecords byteMessage length ="+String.valueOf(byteMessage.length));
                    }
                }
                // 取得活動資料的 block 封包
                else if(engineerMode.syncStep == Device790DetailActivityEngineerMode.SyncStep.GetActivityBlock) {
                    if (byteMessage.length > 1) {
                            // Strips the leading index byte, so tmp is the payload only.
                            byte[] tmp = new byte[byteMessage.length - 1];
                            for (int j = 0; j < tmp.length; j++) {
                                tmp[j] = byteMessage[j + 1];
                            }
                            // The hex dump includes the index byte and goes to the log without the
                            // log call's first flag set.
                            StringBuilder strBuf = new StringBuilder(byteMessage.length);
                            for (byte onebyte : byteMessage) {
                                strBuf.append(String.format("%02X ", onebyte));
                            }
                            engineerMode.appendLog(false, " -- " + strBuf.toString());
                            // The pending next-step run is cancelled on every message, so it fires
                            // only after the stream goes quiet or when it is posted at once below.
                            engineerMode.packetHandler.removeCallbacks(engineerMode.nextActivityRunnable);

                            // Masking reads the index as unsigned, in the range 0 to 255.
                            int getIndex = byteMessage[0] & 0xff;

                            // A payload is accepted if it is 19 bytes, or if it is the last index
                            // and matches lastPacketSize. With blockPacketCount 5 and
                            // lastPacketSize 7, index 4 with 7 bytes is accepted, while index 2
                            // with 7 bytes falls to the next branch.
                            if ((tmp.length == 19 || (getIndex == engineerMode.blockPacketCount - 1 && tmp.length == engineerMode.lastPacketSize))
                                    && isPacketIndexInRange(getIndex)) {
                                engineerMode.packetList.set(getIndex, tmp);
                                engineerMode.packetReceived[getIndex] = true;
                                // Each accepted packet pushes the next step 5000 ms later, so it
                                // runs 5 seconds after the last good packet.
                                engineerMode.packetHandler.postDelayed(engineerMode.nextActivityRunnable, 5000);
                            } else if (tmp.length == 7) {
                                    engineerMode.appendLog(true, " - verifying size, " + strBuf);
                                engineerMode.packetHandler.post(engineerMode.nextActivityRunnable);
                            } else {
                                engineerMode.appendLog(true, " - uncatch, GetActivityFile tmp length = " + String.valueOf(tmp.length) + ", "+ strBuf);
                                engineerMode.packetHandler.post(engineerMode.nextActivityRunnable);
                            }
                    } else {
                        engineerMode.appendLog(true, " - uncatch, GetActivityFile byteMessage length ="+ String.valueOf(byteMessage.length));
                    }
                }
                // 取得封包資料
                else if (engineerMode.syncStep == Device790DetailActivityEngineerMode.SyncStep.GetActivityBlockPacket) {
                    if (byteMessage.length > 1) {
                        byte[] tmp = new byte[byteMessage.length - 1];
                        for (int j = 0; j < tmp.length; j++) {
                            tmp[j] = byteMessage[j + 1];
                        }
                        StringBuilder strBuf = new StringBuilder(byteMessage.length);
                        for (byte onebyte : byteMessage)
                            strBuf.append(String.format("%02X ", onebyte));
                        engineerMode.appendLog(false, " -- " + strBuf.toString());
                        // This step uses timeoutHandler and timeoutRunnable instead of the block
                        // step's handler and runnable, with the same cancel-then-repost pattern.
                        engineerMode.timeoutHandler.removeCallbacks(engineerMode.timeoutRunnable);

                        int getIndex = byteMessage[0] & 0xff;
                        if ((tmp.length == 19 || (getIndex == engineerMode.blockPacketCount - 1 && tmp.length == engineerMode.lastPacketSize))
                                && isPacketIndexInRange(getIndex)) {
                            // Tells the packet timeout task that progress was made, so that task
                            // requests again without counting a retry.
                            engineerMode.waitingForPacket = true;
                            engineerMode.packetList.set(getIndex, tmp);
                            engineerMode.packetReceived[getIndex] = true;
                            engineerMode.timeoutHandler.postDelayed(engineerMode.timeoutRunnable, 5000);
                        } else {
                            engineerMode.appendLog(true, " - uncatch, GetActivityBlockPacket tmp length = " + String.valueOf(tmp.length)+ ", "+ strBuf);
                            engineerMode.timeoutHandler.post(engineerMode.timeoutRunnable);
                        }
                    } else if(byteMessage.length == 1 && byteMessage[0] == 0x04) {
                        engineerMode.timeoutHandler.removeCallbacks(engineerMode.timeoutRunnable);
                        engineerMode.timeoutHandler.post(engineerMode.timeoutRunnable);
                    }else  {
                        engineerMode.appendLog(true, " - uncatch, GetActivityBlockPacket byteMessage length ="+ String.valueOf(byteMessage.length));
                    }
                } else if (byteMessage[0] == 14) {// 裝置資訊回應
                    if (engineerMode.syncStep != Device790DetailActivityEngineerMode.SyncStep.ConnectionDevice) {
                        engineerMode.appendLog(true, " - uncatch, byteMessage[0] == GoWatch790ProtocolContract.PROTOCOL_IEI_GET_DEVICE_INFO_RESPONSE" + " and mSyncSteps != emSyncFlow.ConnectionDevice");
                    } else {
                        engineerMode.startSyncFlow();
                    }
                } else {
                    engineerMode.appendLog(true, " - uncatch, byteMessage[0] :" + String.valueOf(byteMessage[0]));
                }
            } else {
                engineerMode.appendLog(true, " - uncatch, byteMessage == null or byteMessage.length == 0");
            }
        } else {
            engineerMode.appendLog(true, " - uncatch, Action:" + intent.getAction());
        }
    }

    /**
     * Guards the set and array writes above, so an index beyond the list or array is rejected
     * instead of throwing. A null list or array also rejects every index.
     */
    private boolean isPacketIndexInRange(int index) {
        return index >= 0
                && engineerMode.packetList != null
                && engineerMode.packetReceived != null
                && index < engineerMode.packetList.size()
                && index < engineerMode.packetReceived.length;
    }
}
