/*
 * Turns Bluetooth broadcasts from the watch into sync progress for the owning sync service. Link
 * events adjust its retry and reconnect counters. Data notifications are rebuilt from framed
 * packets into one byte array, and the first byte of that array picks a parser. Each parser checks
 * the service's syncState, cancels the pending watchdog runnable, decodes little-endian fields
 * into fitness, activity, lap or track-point objects kept in the service's lists, and then calls
 * the service method that sends the next request. The chain shown runs from the fitness record
 * count to the fitness records, then the activity list, and for each activity its summary, laps,
 * track-point count and track points. Raw responses are also written to backup files under the
 * service's freePath, named from a timestamp or from an activity's start time.
 */
package com.melridor.run.second.ble.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.data.ActivityRecord2;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.ui.data.ActivitySummary;
import com.melridor.run.second.ui.data.TrackPoint;
import com.melridor.run.second.ui.data.WorkoutRecord;
import com.melridor.run.second.util.ActivityTypeNames;
import com.melridor.run.second.util.RunUtils;

/**
 * Keeps no state apart from the service reference. The counters, packet buffer, record lists,
 * handlers and backup path it reads and writes are all fields of that service, so any change to
 * how those fields are set elsewhere changes how this receiver behaves.
 */
class RunSyncReceiver2 extends BroadcastReceiver {
    /**
     * The owning service. Its syncState decides which responses are acted on, and its request
     * methods are called to move the sync to the next step.
     */
    final RunSyncServiceFor110iPlus service;
    /**
     * Takes the service whose fields it updates. Nothing is handled until that service's
     * syncActive flag is true.
     */
    RunSyncReceiver2(RunSyncServiceFor110iPlus service)
    {
        super();
        this.service = service;
    }

    /**
     * Handles one broadcast and does nothing unless a sync is active. The action string selects
     * disconnect, signal-strength, battery or data handling. Any other action ends the sync
     * through onSyncFailed, but only while retryCount is zero and the state is not
     * ConnectionDevice, MarkRunActivity, StopActivityTransmission or End. Broadcasts in those
     * states are ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (this.service.syncActive) {
            String forCommand = intent.getAction();
            if (forCommand.equals("ACTION_DISCONNECT_110I_PLUS")) {
                // reconnectCount is only incremented here. Nothing in this receiver reads it back.
                service.reconnectCount++;
            } else if (forCommand.equals("ACTION_GET_RSSI_110I_PLUS")) {
                // The connected flag is consumed by the first signal-strength reply. It is cleared
                // before anything else, so later readings fall through to the plain return until
                // some other code sets the flag true again.
                if (service.connected) {
                    service.connected = false;

                    // A missing extra yields -999, which is below the -90 limit and ends the sync.
                    // Example: a reading of -75 with retryCount 3 passes both tests, so retryCount
                    // becomes 4. A reading of -92, or any reading once retryCount is 11, ends the
                    // sync instead.
                    int rssi = intent.getIntExtra("RECEIVE_RSSI", -999);
                    if (rssi <= -90 || service.retryCount > 10) {
                        service.onSyncFailed();
                        return;
                    }

                    service.retryCount++;
                    // Only a stall during the fitness record download is retried here, by stepping
                    // back to the count request. In any other state the incremented retryCount is
                    // the only effect, and it still counts toward the limit of ten.
                    if (service.syncState == RunSyncServiceFor110iPlus.SyncState.GetFitnessData) {
                        service.syncState = RunSyncServiceFor110iPlus.SyncState.GetTotalFitnessData;
                        service.requestFitnessRecordCount();
                    }
                    return;
                }

                return;
            } else if (forCommand.equals("ACTION_BATTERY_DATA_110i_PLUS")) {

                // The battery reply cancels the connection timeout in every state. Only during
                // ConnectionDevice does it also go on to the cookie request. In later states the
                // reply does nothing more than cancel the timeout.
                service.timeoutHandler.removeCallbacks(service.timeoutRunnable);
                if (service.syncState == RunSyncServiceFor110iPlus.SyncState.ConnectionDevice) {
                    service.timeoutHandler.removeCallbacks(service.timeoutRunnable);
                    // seqNo is a static field of the service class, so the reset is shared by
                    // every instance. It is set before getCookie is called.
                    RunSyncServiceFor110iPlus.seqNo = 2;
                    service.getCookie();
                }
                return;
            } else if(forCommand.equals("ACTION_DATA_AVAILABLE_110i_PLUS"))
            {
                // One notification is a header byte followed by payload bytes. Only the payload,
                // from index 1, goes into service.logBuilder as space-separated hex. That builder
                // lives on the service, so it survives between broadcasts while a multi-packet
                // response is built up.
                byte[] receiveData = intent.getByteArrayExtra("RECEIVE_RAWDATA");
                StringBuilder sb = new StringBuilder(receiveData.length);
                for (byte b : receiveData) {
                    sb.append(String.format("%02X ", b));
                }

                // Header byte: first two bits mark the packet position, the low five bits its sequence number
                String bianry8 = RunUtils.formatBinary8(String.format("%02X", receiveData[0]));
                // Becomes true only when logBuilder holds a complete response. That happens for a
                // self-contained frame or for an in-sequence closing frame; every other frame just
                // updates the buffer.
                boolean result = false;
                // Example: header byte 0x45 formats as 01000101, so flag is "01" and packets is
                // "00101", sequence number 5. The character at index 2 is not read by any branch.
                // substring(3, 8) needs the formatted string to be at least eight characters long.
                String flag = bianry8.substring(0, 2);
                String packets = bianry8.substring(3, 8);
                // Flag 00 is a response in one frame. The buffer is replaced and parsed at once.
                // pendingStop is left as it was, so a multi-packet response that was already open
                // stays open.
                if (flag.equals("00")) {
                    service.logBuilder = new StringBuilder();
                    for (int index = 1;index < receiveData.length;index++) {
                        service.logBuilder.append(String.format("%02X ", receiveData[index]));
                    }
                    result = true;
                } else if (flag.equals("01")) {
                    // Flag 01 opens a multi-packet response. pendingStop marks it as in progress,
                    // and selectedIndex stores the sequence number the next frame must follow.
                    // Nothing is parsed yet.
                    service.pendingStop = true;
                    service.selectedIndex = Integer.parseInt(packets, 2);
                    service.logBuilder = new StringBuilder();
                    for (int index = 1;index < receiveData.length;index++) {
                        service.logBuilder.append(String.format("%02X ", receiveData[index]));
                    }
                } else if (flag.equals("11")) {
                    // Flag 11 is a middle frame. It is appended only while a response is open and
                    // its sequence number is exactly one past the last accepted one, with 31
                    // wrapping to 0 because the field has five bits. A frame that fails the test
                    // is dropped without clearing the buffer, so a later in-order frame can still
                    // continue the response.
                    if (service.pendingStop) {
                        int index = Integer.parseInt(packets, 2);
                        if (index - service.selectedIndex == 1 || service.selectedIndex == 31 && index == 0) {
                            service.selectedIndex = index;
                            for (int i2 = 1;i2 < receiveData.length;i2++) {
                                service.logBuilder.append(String.format("%02X ", receiveData[i2]));
                            }
                        }
                    }
                } else if (flag.equals("10")) {
                    // Flag 10 closes the response under the same sequence rule and releases the
                    // joined payload to the parser. Example: frames with sequences 30 (flag 01),
                    // 31 (flag 11) and 0 (flag 10) are parsed as one response. If the last frame
                    // carries 1 instead of 0, nothing is parsed and pendingStop stays true.
                    if (service.pendingStop)  {
                        int index = Integer.parseInt(packets, 2);
                        if (index - service.selectedIndex == 1 || service.selectedIndex == 31 && index == 0) {
                            service.selectedIndex = index;
                            for (int i3 = 1;i3 < receiveData.length;i3++) {
                                service.logBuilder.append(String.format("%02X ", receiveData[i3]));
                            }
                            result = true;
                            service.pendingStop = false;
                        }
                    }
                }

                if (result)  {
                    // Joins the hex text and turns it into bytes through BigInteger. toByteArray
                    // drops leading 00 bytes and puts a 00 byte in front when the first byte is
                    // 0x80 or more. So the offsets below match the payload only when it starts
                    // with a response code from 0x01 to 0x7F, and every case label here is in that
                    // range.
                    byte[] valueArray = new BigInteger(service.logBuilder.
                            toString().replace(" ",""), 16).toByteArray();
                    // date holds any decoded text, including the firmware string in response 14.
                    // objectBytes is the scratch buffer each field is copied into before a
                    // little-endian ByteBuffer reads it.
                    String date;
                    byte[] objectBytes;
                    // Byte 0 is the response code chosen by the switch. Several parsers also read
                    // a second status code from byte 2 and decide from it whether the reply
                    // carries data, ends a list or fails.
                    int code = valueArray[0] & 0xFF;
                    switch (code) {
                        case 68:
                            // Stamps the start of a fitness download. The same statusText later
                            // names the file that response 70 appends to, so a 68 reply must come
                            // before the 70 replies for them to land in the file created here.
                            service.statusText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                            saveBackup(RunUtils.buildLogFileName("GoWatch110iPlus", "Daily_Data_", service.statusText), valueArray);
                            // Only a seven-byte count reply during GetTotalFitnessData is acted
                            // on. The backup above is rewritten whatever the state or length.
                            if (service.syncState == RunSyncServiceFor110iPlus.SyncState.GetTotalFitnessData &&
                                    valueArray.length == 7) {
                                service.requestHandler.removeCallbacks(service.stateActionRunnable);
                                // The count is a 24-bit little-endian value in bytes 3 to 5. Only
                                // three bytes are copied, which leaves the top byte zero and the
                                // result unsigned. Example: bytes 0A 00 00 give 10 records, and FF
                                // FF FF gives 16777215.
                                objectBytes = new byte[4];
                                for (int index = 0; index < objectBytes.length - 1;index++) {
                                    objectBytes[index] = valueArray[index + 3];
                                }

                                service.fitnessRecordCount = ByteBuffer.wrap(objectBytes).
                                        order(ByteOrder.LITTLE_ENDIAN).getInt();
                                // The switch to GetFitnessData must come before
                                // requestFitnessData, because response 70 is accepted only in that
                                // state. pendingRecords restarts at zero for the progress
                                // callback.
                                service.syncState = RunSyncServiceFor110iPlus.SyncState.GetFitnessData;
                                service.pendingRecords = 0;
                                service.requestFitnessData();
                                service.syncCallback.onUpdate("UpdateDailyData",
                                        service.fitnessRecordCount,0,0,0);
                            }
                            break;
                        case 70:
                            // Each 70 reply is appended to the fitness backup file named from
                            // statusText before the state and length checks, so replies that are
                            // then ignored are still recorded.
                            appendBackup(RunUtils.buildLogFileName("GoWatch110iPlus", "Daily_Data_", service.statusText), valueArray);
                            if (service.syncState == RunSyncServiceFor110iPlus.SyncState.GetFitnessData &&
                                    valueArray.length > 3) {
                                // The fitness watchdog is cancelled on every reply in
                                // GetFitnessData that is longer than three bytes. It is re-armed
                                // for 1000 ms only after a stored record, so status replies leave
                                // it cancelled.
                                service.fitnessHandler.removeCallbacks(service.fitnessStartRunnable);
                                code = valueArray[2] & 0xFF;
                                // Status 4 carries one record. Clearing retryCount on each stored
                                // record means the limit of ten in the signal-strength branch
                                // counts only stalls since the last record.
                                if (code == 4) {
                                    service.retryCount = 0;
                                    service.pendingRecords++;

                                    // Record layout: steps in bytes 4-5, distance in 6-7 and
                                    // calories in 8-9, each read as a signed little-endian short,
                                    // then the time in bytes 10-13 as epoch seconds. Example:
                                    // bytes 4-5 of E8 03 give 1000 steps. A two-byte value of
                                    // 0x8000 or more reads as negative.
                                    ActivityRecord2 record = new ActivityRecord2();
                                    objectBytes = new byte[2];
                                    for (int i = 0; i < objectBytes.length; i++) {
                                        objectBytes[i] = valueArray[i + 4];
                                    }

                                    record.setSteps(ByteBuffer.wrap(objectBytes).order(ByteOrder.LITTLE_ENDIAN).getShort());
                                    objectBytes = new byte[2];
                                    for (int i = 0; i < objectBytes.length; i++) {
                                        objectBytes[i] = valueArray[i + 4 + 2];
                                    }

                                    record.setDistance(ByteBuffer.wrap(objectBytes).order(ByteOrder.LITTLE_ENDIAN).getShort());
                                    objectBytes = new byte[2];
                                    for (int i = 0; i < objectBytes.length; i++) {
                                        objectBytes[i] = valueArray[i + 4 + 2 + 2];
                                    }

                                    record.setCalories(ByteBuffer.wrap(objectBytes).order(ByteOrder.LITTLE_ENDIAN).getShort());
                                    objectBytes = new byte[4];
                                    for (int i = 0; i < objectBytes.length; i++) {
                                        objectBytes[i] = valueArray[i + 4 + 2 + 2 + 2];
                                    }

                                    // Multiplying by 1000L makes the product a long, so a seconds
                                    // value near the int limit does not overflow when it is turned
                                    // into milliseconds.
                                    record.setRecordTime(new Date(ByteBuffer.wrap(objectBytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L));
                                    record.setSourceName("GoWatch110iPlus");
                                    service.cloudDataList.add(record);
                                    // fitnessRecordIndex counts records in the current batch of
                                    // five. The fifth record sends sendStopCommandB and starts a
                                    // new batch.
                                    service.fitnessRecordIndex++;
                                    if (service.fitnessRecordIndex >= 5) {
                                        service.fitnessRecordIndex = 0;
                                        service.sendStopCommandB();
                                    }

                                    // When the total is not a multiple of five, the last batch is
                                    // short. So the stop is also sent once the list size reaches
                                    // the expected count. Example: with 12 records, stops go out
                                    // after records 5, 10 and 12; with 10 records the batch
                                    // counter covers both. The equality holds only if
                                    // cloudDataList held nothing else when the download began.
                                    if (service.fitnessRecordCount % 5 != 0) {
                                        if (service.fitnessRecordCount == service.cloudDataList.size()) {
                                            service.sendStopCommandB();
                                        }
                                    }

                                    service.fitnessHandler.postDelayed(service.fitnessStartRunnable, 1000L);
                                    // Reports the expected total and how many records have arrived
                                    // in this pass.
                                    service.syncCallback.onUpdate("UpdateDailyData",
                                            service.fitnessRecordCount,service.pendingRecords,0,0);
                                } else if (code == 3) {
                                    // Status 3 ends the sync.
                                    service.onSyncFailed();
                                } else if (code == 7) {
                                    // Status 7 closes the download. If the stored count differs
                                    // from the promised count, the records are requested again
                                    // with pendingRecords reset, limited by fitnessIndex. Starting
                                    // from 0, four repeats are made and a fifth mismatch ends the
                                    // sync.
                                    if (service.fitnessRecordCount != service.cloudDataList.size()) {
                                        if (service.fitnessIndex > 3) {
                                            service.onSyncFailed();
                                            break;
                                        }

                                        service.fitnessIndex++;
                                        service.syncState = RunSyncServiceFor110iPlus.SyncState.GetFitnessData;
                                        service.pendingRecords = 0;
                                        service.requestFitnessData();
                                        break;
                                    }
                                    // A matching count moves on to the activity list request.
                                    service.syncState = RunSyncServiceFor110iPlus.SyncState.GetTotalActivityRecords;
                                    service.requestTotalActivityRecords();
                                } else {
                                    // Any other status in this state ends the sync.
                                    service.onSyncFailed();
                                }
                            }
                            break;
                        case 18:
                            // Response 18 is handled in any state. It cancels the request watchdog
                            // and starts the upload flow.
                            service.requestHandler.removeCallbacks(service.stateActionRunnable);
                            service.beginUploadFlow();
                            break;
                        case 63:
                            // Response 63 is acted on only while stopping activity transmission,
                            // where it completes the sync.
                            if (service.syncState == RunSyncServiceFor110iPlus.SyncState.StopActivityTransmission) {
                                service.requestHandler.removeCallbacks(service.stateActionRunnable);
                                service.onSyncComplete();
                            }
                            break;
                        case 14:
                            if (service.syncState == RunSyncServiceFor110iPlus.SyncState.GetDeviceFirmwareVersion
                                    && valueArray.length > 3) {
                                service.requestHandler.removeCallbacks(service.stateActionRunnable);
                                // Byte 2 must be 1, and byte 3 is the text length. The bound keeps
                                // bytes 4 to 3+n inside the array. Example: a 12-byte reply may
                                // declare up to 8 bytes of text. Byte 3 is signed, so a length
                                // byte of 0x80 or more reads as negative and is rejected.
                                if (valueArray[2] == 1 && valueArray[3] >= 0
                                        && valueArray[3] <= valueArray.length - 4) {
                                    objectBytes = new byte[valueArray[3]];
                                    for (int i = 0; i < objectBytes.length; i++) {
                                        objectBytes[i] = valueArray[i + 3 + 1];
                                    }

                                    try {
                                        // The firmware text is decoded as UTF-8 from exactly the
                                        // declared number of bytes.
                                        date = new String(objectBytes, "UTF-8");
                                        DeviceInfo deviceInfo = null;
                                        // Keep the first matching device and remove any duplicates
                                        for (DeviceInfo device : RunUtils.deviceManager.getDeviceInfos()) {
                                            if (device.getProductLine().equals("GoWatch110iPlus")) {
                                                if (deviceInfo == null) {
                                                    deviceInfo = device;
                                                } else {
                                                    RunUtils.deviceManager.deleteDeviceInfo(device.getMacAddress());
                                                }
                                            }
                                        }

                                        // With no matching device nothing is saved, but the
                                        // step-goal request still follows.
                                        if (deviceInfo != null) {

                                            // The stored details must parse as a JSON object, or
                                            // the JSONException lands in the catch below.
                                            // firmwareVersion is added or replaced, the last sync
                                            // time is set to now, and the record is saved under
                                            // its own MAC address.
                                            JSONObject json = new JSONObject(deviceInfo.getDetails());
                                            json.put("firmwareVersion", date);
                                            deviceInfo.setDetails(json.toString());
                                            deviceInfo.setLastSyncTime(new Date());
                                            RunUtils.deviceManager.saveDeviceInfo(deviceInfo, deviceInfo.getMacAddress());
                                        }
                                    } catch (Exception exception) {
                                        // Any exception from decoding, the device store or the
                                        // JSON work ends the sync here.
                                        service.onSyncFailed();
                                    } finally {
                                        // Runs on success and failure alike, so requestSetStepGoal
                                        // is called even after onSyncFailed.
                                        service.requestSetStepGoal();
                                    }
                                } else {
                                    // A status other than 1, or a length outside the reply, ends
                                    // the sync without the step-goal request.
                                    service.onSyncFailed();
                                }
                            }
                            break;
                        case 57:
                            // Acted on only in StartActivityTransmission. Status 1 in byte 2
                            // starts the fitness download with the count request; any other status
                            // ends the sync.
                            if (service.syncState == RunSyncServiceFor110iPlus.SyncState.StartActivityTransmission) {
                                service.requestHandler.removeCallbacks(service.stateActionRunnable);
                                if (valueArray[2] == 1) {
                                    service.syncState = RunSyncServiceFor110iPlus.SyncState.GetTotalFitnessData;
                                    service.requestFitnessRecordCount();
                                } else {
                                    service.onSyncFailed();
                                }
                            }
                            break;
                        case 59:
                            // Response 59 is handled in any state. It cancels the request watchdog
                            // and moves to fetchNewDataFromCloud.
                            service.requestHandler.removeCallbacks(service.stateActionRunnable);
                            service.fetchNewDataFromCloud();
                            break;
                        case 61:
                            // Track-point replies go into the current activity's backup file,
                            // named from its start time, but only when activityIndex is above
                            // zero.
                            if (service.activityIndex > 0)
                                appendBackup(RunUtils.buildLogFileName("GoWatch110iPlus", "",
                                        service.activityList.get(service.activityIndex).getStartTime()), valueArray);
                            // Acted on only in GetActivityNmeaData. Status 12 and 245-249 carry a
                            // point, status 7 ends the points, and any other status ends the sync.
                            if (service.syncState == RunSyncServiceFor110iPlus.SyncState.GetActivityNmeaData
                                    && valueArray.length > 3) {
                                code = valueArray[2] & 0xFF;
                                if (code == 12 || code == 245 || code == 246 || code == 247 || code == 248 || code == 249) {
                                    // A point reply must be exactly 36 bytes. A reply with a point
                                    // status but any other length is ignored, and the retry
                                    // watchdog is left running.
                                    if (valueArray.length == 36) {
                                        service.nmeaHandler.removeCallbacks(service.nmeaRetryRunnable);
                                        service.retryCount = 0;

                                        // Layout: y in bytes 3-6 and x in 7-10 as signed ints in
                                        // millionths, UTC time in 11-14, speed in 15-18 and
                                        // distance in 19-22 as floats, compass in 23-24, lap in
                                        // 25-26, heart rate in 27, the flag byte in 28, heading in
                                        // 29, duration in 30-32 and the g-sensor value in 33-35.
                                        TrackPoint trackPoint = new TrackPoint();
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 3];
                                        }

                                        byte[] yBytes = objectBytes;
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 3 + 4];
                                        }

                                        byte[] xBytes = objectBytes;
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 3 + 4 + 4];
                                        }

                                        byte[] utcTime = objectBytes;
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 3 + 4 + 4 + 4];
                                        }

                                        byte[] speedBytes = objectBytes;
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 3 + 4 + 4 + 4 + 4];
                                        }

                                        byte[] distanceBytes = objectBytes;
                                        objectBytes = new byte[2];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 3 + 4 + 4 + 4 + 4 + 4];
                                        }

                                        byte[] compassBytes = objectBytes;
                                        objectBytes = new byte[2];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 3 + 4 + 4 + 4 + 4 + 4 + 2];
                                        }

                                        byte[] lapBytes = objectBytes;
                                        // Kept as a signed byte here and masked with 0xFF when
                                        // stored, so a byte of B4 becomes 180 rather than -76.
                                        int heartRate = valueArray[27];

                                        // Duration and the g-sensor value are three-byte fields.
                                        // The bytes fill the low end of a four-byte buffer, and
                                        // the zero top byte makes the little-endian read unsigned.
                                        // Example: 10 0E 00 gives 3600.
                                        byte[] durationBytes = new byte[4];
                                        for (int i = 0; i < durationBytes.length - 1;i++) {
                                            durationBytes[i] = valueArray[i + 3 + 4 + 4 + 4 + 4 + 4 + 2 + 2 + 1 + 1 + 1];
                                        }

                                        byte[] gsensorBytes = new byte[4];
                                        for (int i = 0; i < gsensorBytes.length - 1; i++) {
                                            gsensorBytes[i] = valueArray[i + 3 + 4 + 4 + 4 + 4 + 4 + 2 + 2 + 1 + 1 + 1 + 3];
                                        }

                                        // Top two bits hold the validity, the lower six bits the flag
                                        String test = RunUtils.formatBinary8(String.format("%02X", valueArray[28]));
                                        // Example: byte C5 is 11000101, which gives valid 3 and
                                        // flag 5. The zero padding keeps each string eight binary
                                        // digits long before parseInt reads it.
                                        String flagStr = "000000" + test.substring(0, 2);
                                        String flagTest2 = "00" + test.substring(2, 8);
                                        int valid = Integer.parseInt(flagStr, 2);
                                        int pointFlag = Integer.parseInt(flagTest2, 2);
                                        trackPoint.setValid(valid);
                                        // Coordinates are stored in millionths, so 121500000 reads
                                        // as 121.5 and a negative int gives a negative coordinate.
                                        trackPoint.setX(ByteBuffer.wrap(xBytes).order(ByteOrder.LITTLE_ENDIAN).getInt() / 1000000.0);
                                        trackPoint.setY(ByteBuffer.wrap(yBytes).order(ByteOrder.LITTLE_ENDIAN).getInt() / 1000000.0);
                                        // Type is fixed at 200. Elevation, g-sensor Y and g-sensor
                                        // Z are set to zero, since bytes 3 to 35 are all taken by
                                        // the fields read here.
                                        trackPoint.setType(200);
                                        trackPoint.setTimestamp(ByteBuffer.wrap(utcTime).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        trackPoint.setSpeed(ByteBuffer.wrap(speedBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                        trackPoint.setElevation(0.0f);
                                        trackPoint.setAccumulatedDistance(ByteBuffer.wrap(distanceBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                        trackPoint.setAccumulatedDuration(ByteBuffer.wrap(durationBytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        trackPoint.setHeartRate(heartRate & 0xFF);
                                        trackPoint.setGsensorX((float) ByteBuffer.wrap(gsensorBytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        trackPoint.setGsensorY(0.0f);
                                        trackPoint.setGsensorZ(0.0f);
                                        trackPoint.setFlag(pointFlag);
                                        // Status 12 points take their lap number from bytes 25-26
                                        // as a signed short. Points with status 245-249 store the
                                        // status code itself as the lap.
                                        if (code == 12) {
                                            trackPoint.setLap(ByteBuffer.wrap(lapBytes).order(ByteOrder.LITTLE_ENDIAN).getShort());
                                        } else {
                                            trackPoint.setLap(code);
                                        }

                                        // Compass is in hundredths, so 4500 gives 45.0. Heading is
                                        // the unsigned byte 29.
                                        trackPoint.setCompass((float) (ByteBuffer.wrap(compassBytes).order(ByteOrder.LITTLE_ENDIAN).getShort() / 100.0));
                                        trackPoint.setHeading((float) (valueArray[29] & 0xFF));
                                        // Points are added to the track of
                                        // activityList[activityIndex]. activityIndex must
                                        // therefore point at the activity whose points were
                                        // requested.
                                        service.activityList.get(service.activityIndex).getTrack().getPoints().add(trackPoint);
                                        // Progress passes the number of activities, the one-based
                                        // number of the current activity, and three times its
                                        // point count.
                                        service.syncCallback.onUpdate("UpdateNmea", service.activityList.size(),
                                                service.activityIndex + 1, 0,
                                                service.activityList.get(service.activityIndex).getTrack().getPoints().size() * 3);

                                        // Every fifth point sends sendStopCommandA, batching
                                        // points like the fitness records. The retry runnable is
                                        // re-armed for 1000 ms after each point.
                                        service.nmeaPollCount++;
                                        if (service.nmeaPollCount >= 5) {
                                            service.nmeaPollCount = 0;
                                            service.sendStopCommandA();
                                        }
                                        service.nmeaHandler.postDelayed(service.nmeaRetryRunnable, 1000L);
                                    }
                                } else if (code == 7) {
                                    // Status 7 ends this activity's points and hands over to
                                    // finishNmeaForActivity.
                                    service.finishNmeaForActivity();
                                } else {
                                    // Any other status in this state ends the sync.
                                    service.onSyncFailed();
                                }
                            }
                            break;
                        case 49:
                            // Activity list entries come as status 6 in nine bytes each, and
                            // status 7 ends the list. Other statuses, and entries of any other
                            // length, are ignored in this state rather than ending the sync.
                            if (service.syncState == RunSyncServiceFor110iPlus.SyncState.GetTotalActivityRecords
                                    && valueArray.length > 3) {
                                code = valueArray[2] & 0xFF;
                                if (code == 6) {
                                    if (valueArray.length == 9) {
                                        // Byte 8 is a signed index into ActivityTypeNames.NAMES.
                                        // Values of 0x80 or more read as negative, and those and
                                        // any index past the table end the sync before the
                                        // watchdog is cancelled.
                                        int typeIndex = valueArray[8];
                                        if (typeIndex < 0 || typeIndex >= ActivityTypeNames.NAMES.length) {
                                            service.onSyncFailed();
                                            break;
                                        }
                                        service.requestHandler.removeCallbacks(service.stateActionRunnable);
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length; i++) {
                                            objectBytes[i] = valueArray[i + 3];
                                        }

                                        byte[] timestamp = objectBytes;
                                        ActivityRecord record = new ActivityRecord();
                                        // The start time is bytes 3-6 in epoch seconds, formatted
                                        // as a GMT date and time. Byte 7 is stored as the type id,
                                        // and the title comes from the names table.
                                        date = RunUtils.formatDateTimeGmt(new Date(ByteBuffer.wrap(timestamp).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L));
                                        record.setStartTime(date);
                                        record.setTypeId(valueArray[7]);
                                        String activityName = ActivityTypeNames.NAMES[typeIndex];
                                        record.setTitle(activityName);
                                        // The owner id is parsed from the account gid string. A
                                        // string that is not a decimal integer throws out of this
                                        // handler.
                                        record.setOwnerGid(Integer.parseInt(RunUtils.getAccountGid(service)));
                                        record.setSourceName("GoWatch110iPlus");
                                        service.activityList.add(record);
                                        // The new record is appended, so activityList keeps the
                                        // order in which entries arrive. saveBackup starts a fresh
                                        // file named from this start time, and responses 51, 53,
                                        // 55 and 61 later append to it.
                                        saveBackup(RunUtils.buildLogFileName("GoWatch110iPlus", "", record.getStartTime()), valueArray);
                                        // sendActivityRequest is called after each stored entry.
                                        service.sendActivityRequest();
                                    }
                                } else if (code == 7) {
                                    // End of the list cancels the watchdog and moves to the
                                    // summary request.
                                    service.requestHandler.removeCallbacks(service.stateActionRunnable);
                                    service.requestActivitySummary();
                                }
                            }
                            break;
                        case 51:
                            // Summary replies are appended to the current activity's backup file
                            // before any check. activityIndex must therefore be a valid index into
                            // activityList even when the reply is then ignored.
                            appendBackup(RunUtils.buildLogFileName("GoWatch110iPlus", "",
                                    service.activityList.get(service.activityIndex).getStartTime()), valueArray);
                            if (service.syncState == RunSyncServiceFor110iPlus.SyncState.GetActivitySummary
                                    && valueArray.length > 3) {
                                WorkoutRecord workoutRecord;
                                code = valueArray[2] & 0xFF;
                                // Status 13, 45 bytes: start time in 3-6, duration in 7-10,
                                // distance as a float in 11-14, bytes 15-22 unread, climb as an
                                // int in 23-26, calories as a float in 27-30, steps in 31-34,
                                // pressure in 35-38, temperature in 39-42 and heart rate in byte
                                // 43. Byte 44 is unread.
                                if (code == 13) {
                                    if (valueArray.length == 45) {
                                        service.requestHandler.removeCallbacks(service.stateActionRunnable);
                                        workoutRecord = new WorkoutRecord();
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 3];
                                        }

                                        String startTime = RunUtils.formatDateTimeGmt(new Date(ByteBuffer.
                                                wrap(objectBytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L));
                                        workoutRecord.setStartTime(startTime);
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 4 + 3];
                                        }

                                        workoutRecord.setDuration(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 3];
                                        }

                                        workoutRecord.setDistance(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 4 + 3];
                                        }

                                        workoutRecord.setTotalClimb((float) ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 4 + 4 + 3];
                                        }

                                        // The float is cast, not rounded, so 251.9 calories become
                                        // 251.
                                        workoutRecord.setCalories((int) ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 3];
                                        }

                                        workoutRecord.setSteps(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 3];
                                        }

                                        workoutRecord.setAvgPressure(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 3];
                                        }

                                        workoutRecord.setAvgTemperature(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                        workoutRecord.setAvgHeartbeats((float) (valueArray[43] & 0xFF));
                                        service.activityList.get(service.activityIndex).setStats(workoutRecord);
                                        service.requestActivityLap();
                                    }
                                } else if (code == 14) {
                                    // Status 14, 148 bytes: six four-byte fields at 3-26, then
                                    // three 35-byte lap blocks at 27, 70 and 113, with timestamp
                                    // and duration pairs at 62-69 and 105-112 between them.
                                    // Example: 27+35=62, 62+8=70, 70+35=105, 105+8=113,
                                    // 113+35=148, the full length.
                                    if (valueArray.length == 148) {
                                        ActivitySummary activitySummary, activitySummary3, activitySummary5;
                                        service.requestHandler.removeCallbacks(service.stateActionRunnable);
                                        workoutRecord = new WorkoutRecord();
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length; i++) {
                                            objectBytes[i] = valueArray[i + 3];
                                        }

                                        String startTime = RunUtils.formatDateTimeGmt(new Date(ByteBuffer.
                                                wrap(objectBytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L));
                                        workoutRecord.setStartTime(startTime);
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length; i++) {
                                            objectBytes[i] = valueArray[i + 4 + 3];
                                        }

                                        workoutRecord.setDuration(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length; i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 3];
                                        }

                                        workoutRecord.setDistance(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length; i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 3];
                                        }

                                        workoutRecord.setCalories((int) ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length; i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 3];
                                        }

                                        workoutRecord.setAvgPressure(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length; i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 4 + 3];
                                        }

                                        workoutRecord.setAvgTemperature(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                        service.activityList.get(service.activityIndex).setStats(workoutRecord);
                                        // Each 35-byte block is turned into one lap by
                                        // parseActivitySummary. The stats are set on the activity
                                        // before the blocks are parsed.
                                        objectBytes = new byte[35];
                                        for (int i = 0; i < objectBytes.length; i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 4 + 4 + 3];
                                        }

                                        activitySummary = service.parseActivitySummary(objectBytes);
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length; i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 4 + 4 + 35 + 3];
                                        }

                                        byte[] timestamp = objectBytes;
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length; i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 4 + 4 + 35 + 4 + 3];
                                        }

                                        byte[] duration = objectBytes;
                                        // Each timestamp and duration pair becomes a lap of its
                                        // own, with subtype 243 or 244, a time-only start and an
                                        // average heart rate of "0".
                                        ActivitySummary activitySummary2 = new ActivitySummary();
                                        activitySummary2.setSubType(String.valueOf(243));
                                        activitySummary2.setStartTime(RunUtils.formatTimeGmt(new Date(ByteBuffer.
                                                wrap(timestamp).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                                        activitySummary2.setDuration(String.valueOf(ByteBuffer.wrap(duration)
                                                .order(ByteOrder.LITTLE_ENDIAN).getInt()));
                                        activitySummary2.setAvgHeartbeats("0");
                                        objectBytes = new byte[35];
                                        for (int i = 0; i < objectBytes.length; i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 4 + 4 + 35 + 4 + 4 + 3];
                                        }

                                        activitySummary3 = service.parseActivitySummary(objectBytes);
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length; i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 4 + 4 + 35 + 4 + 4 + 35 + 3];
                                        }

                                        timestamp = objectBytes;
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length; i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 4 + 4 + 35 + 4 + 4 + 35 + 4 + 3];
                                        }

                                        duration = objectBytes;
                                        ActivitySummary activitySummary4 = new ActivitySummary();
                                        activitySummary4.setSubType(String.valueOf(244));
                                        activitySummary4.setStartTime(RunUtils.formatTimeGmt(new Date(ByteBuffer.wrap(timestamp).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                                        activitySummary4.setDuration(String.valueOf(ByteBuffer.wrap(duration).order(ByteOrder.LITTLE_ENDIAN).getInt()));
                                        activitySummary4.setAvgHeartbeats("0");
                                        objectBytes = new byte[35];
                                        for (int i = 0; i < objectBytes.length; i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 4 + 4 + 35 + 4 + 4 + 35 + 4 + 4 + 3];
                                        }

                                        activitySummary5 = service.parseActivitySummary(objectBytes);
                                        // The five laps are added in reply order: block, 243 pair,
                                        // block, 244 pair, block. Then the lap request follows.
                                        service.activityList.get(service.activityIndex).getLaps().add(activitySummary);
                                        service.activityList.get(service.activityIndex).getLaps().add(activitySummary2);
                                        service.activityList.get(service.activityIndex).getLaps().add(activitySummary3);
                                        service.activityList.get(service.activityIndex).getLaps().add(activitySummary4);
                                        service.activityList.get(service.activityIndex).getLaps().add(activitySummary5);
                                        service.requestActivityLap();
                                    }
                                } else if (code == 17) {
                                    // Status 17, 47 bytes, uses the status-13 layout and adds
                                    // average and highest step cadence as unsigned bytes 45 and
                                    // 46.
                                    if (valueArray.length == 47) {
                                        service.requestHandler.removeCallbacks(service.stateActionRunnable);
                                        workoutRecord = new WorkoutRecord();
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 3];
                                        }

                                        String startTime = RunUtils.formatDateTimeGmt(new Date(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L));
                                        workoutRecord.setStartTime(startTime);
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 4 + 3];
                                        }

                                        workoutRecord.setDuration(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 3];
                                        }

                                        workoutRecord.setDistance(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 4 + 3];
                                        }

                                        workoutRecord.setTotalClimb((float) ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 4 + 4 + 3];
                                        }

                                        workoutRecord.setCalories((int) ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 3];
                                        }

                                        workoutRecord.setSteps(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 3];
                                        }

                                        workoutRecord.setAvgPressure(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 3];
                                        }

                                        workoutRecord.setAvgTemperature(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                        workoutRecord.setAvgHeartbeats((float) (valueArray[43] & 0xFF));
                                        // Cadence bytes are masked, so a byte of B4 gives 180.
                                        workoutRecord.setAvgStepCadence(valueArray[45] & 0xFF);
                                        workoutRecord.setHighStepCadence(valueArray[46] & 0xFF);
                                        service.activityList.get(service.activityIndex).setStats(workoutRecord);
                                        service.requestActivityLap();
                                    }
                                } else if (code == 18) {
                                    // Status 18, 154 bytes: the same six fields at 3-26, then
                                    // three 37-byte blocks at 27, 72 and 117, with timestamp and
                                    // duration pairs at 64-71 and 109-116. Example: 117+37=154,
                                    // the full length.
                                    if (valueArray.length == 154) {
                                        ActivitySummary activitySummary3;
                                        service.requestHandler.removeCallbacks(service.stateActionRunnable);
                                        workoutRecord = new WorkoutRecord();
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length; i++) {
                                            objectBytes[i] = valueArray[i + 3];
                                        }

                                        String startTime = RunUtils.formatDateTimeGmt(new Date(ByteBuffer.
                                                wrap(objectBytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L));
                                        workoutRecord.setStartTime(startTime);
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length; i++) {
                                            objectBytes[i] = valueArray[i + 4 + 3];
                                        }

                                        workoutRecord.setDuration(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length; i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 3];
                                        }

                                        workoutRecord.setDistance(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length; i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 3];
                                        }

                                        workoutRecord.setCalories((int) ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length; i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 3];
                                        }

                                        workoutRecord.setAvgPressure(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length; i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 4 + 3];
                                        }

                                        workoutRecord.setAvgTemperature(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                        service.activityList.get(service.activityIndex).setStats(workoutRecord);
                                        objectBytes = new byte[37];
                                        for (int i = 0; i < objectBytes.length; i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 4 + 4 + 3];
                                        }

                                        // The 37-byte blocks go to parseActivityLap, not
                                        // parseActivitySummary as in the 35-byte form.
                                        ActivitySummary activitySummary = service.parseActivityLap(objectBytes);
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 4 + 4 + 37 + 3];
                                        }

                                        byte[] timestamp = objectBytes;
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 4 + 4 + 37 + 4 + 3];
                                        }

                                        byte[] duration = objectBytes;
                                        ActivitySummary activitySummary2 = new ActivitySummary();
                                        activitySummary2.setSubType(String.valueOf(243));
                                        activitySummary2.setStartTime(RunUtils.formatTimeGmt(new Date(ByteBuffer.
                                                wrap(timestamp).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                                        activitySummary2.setDuration(String.valueOf(ByteBuffer.wrap(duration).order(ByteOrder.LITTLE_ENDIAN).getInt()));
                                        activitySummary2.setAvgHeartbeats("0");
                                        objectBytes = new byte[37];
                                        for (int j = 0; j < objectBytes.length; j++) {
                                            objectBytes[j] = valueArray[j + 4 + 4 + 4 + 4 + 4 + 4 + 37 + 4 + 4 + 3];
                                        }

                                        activitySummary3 = service.parseActivityLap(objectBytes);
                                        objectBytes = new byte[4];
                                        for (int j = 0; j < objectBytes.length; j++) {
                                            objectBytes[j] = valueArray[j + 4 + 4 + 4 + 4 + 4 + 4 + 37 + 4 + 4 + 37 + 3];
                                        }

                                        timestamp = objectBytes;
                                        objectBytes = new byte[4];
                                        for (int j = 0; j < objectBytes.length; j++) {
                                            objectBytes[j] = valueArray[j + 4 + 4 + 4 + 4 + 4 + 4 + 37 + 4 + 4 + 37 + 4 + 3];
                                        }

                                        duration = objectBytes;
                                        ActivitySummary activitySummary4= new ActivitySummary();
                                        activitySummary4.setSubType(String.valueOf(244));
                                        activitySummary4.setStartTime(RunUtils.formatTimeGmt(new Date(ByteBuffer.
                                                wrap(timestamp).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                                        activitySummary4.setDuration(String.valueOf(ByteBuffer.wrap(duration).order(ByteOrder.LITTLE_ENDIAN).getInt()));
                                        activitySummary4.setAvgHeartbeats("0");
                                        objectBytes = new byte[37];
                                        for (int j = 0; j < objectBytes.length; j++) {
                                            objectBytes[j] = valueArray[j + 4 + 4 + 4 + 4 + 4 + 4 + 37 + 4 + 4 + 37 + 4 + 4 + 3];
                                        }
                                        ActivitySummary activitySummary5 = service.parseActivityLap(objectBytes);
                                        service.activityList.get(service.activityIndex).getLaps().add(activitySummary);
                                        service.activityList.get(service.activityIndex).getLaps().add(activitySummary2);
                                        service.activityList.get(service.activityIndex).getLaps().add(activitySummary3);
                                        service.activityList.get(service.activityIndex).getLaps().add(activitySummary4);
                                        service.activityList.get(service.activityIndex).getLaps().add(activitySummary5);
                                        service.requestActivityLap();
                                    }
                                } else if (code == 25) {
                                    // Status 25, 52 bytes: start in 3-6, duration 7-10, distance
                                    // 11-14, pressure 15-18, temperature 19-22, stroke count
                                    // 23-24, laps 25-26, speed 27-30, pool length 35-36, calories
                                    // 39-42, swolf 43-44, average stroke rate 45-46, maximum
                                    // stroke rate 47-48, heart rate 49 and swimStroke 51. Bytes
                                    // 31-34, 37-38 and 50 are unread.
                                    if (valueArray.length == 52) {
                                        service.requestHandler.removeCallbacks(service.stateActionRunnable);
                                        workoutRecord = new WorkoutRecord();
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 4; i++) {
                                            objectBytes[i] = valueArray[i + 3];
                                        }
                                        String startTime = RunUtils.formatDateTimeGmt(new Date(ByteBuffer.wrap(objectBytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L));
                                        workoutRecord.setStartTime(startTime);
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 4; i++) {
                                            objectBytes[i] = valueArray[i + 7];
                                        }
                                        workoutRecord.setDuration(ByteBuffer.wrap(objectBytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 4; i++) {
                                            objectBytes[i] = valueArray[i + 11];
                                        }
                                        workoutRecord.setDistance(ByteBuffer.wrap(objectBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 4; i++) {
                                            objectBytes[i] = valueArray[i + 15];
                                        }
                                        workoutRecord.setAvgPressure(ByteBuffer.wrap(objectBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 4; i++) {
                                            objectBytes[i] = valueArray[i + 19];
                                        }
                                        workoutRecord.setAvgTemperature(ByteBuffer.wrap(objectBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                        // Two-byte and one-byte fields are copied into the low end
                                        // of a zeroed four-byte buffer and read as a little-endian
                                        // int, so they come out unsigned. Example: 10 27 gives
                                        // 10000 and FF gives 255, unlike the signed getShort reads
                                        // used elsewhere.
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 2; i++) {
                                            objectBytes[i] = valueArray[i + 23];
                                        }
                                        workoutRecord.getSwimStats().setStrokeCount(ByteBuffer.wrap(objectBytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 2; i++) {
                                            objectBytes[i] = valueArray[i + 25];
                                        }
                                        workoutRecord.getSwimStats().setTotalLaps(ByteBuffer.wrap(objectBytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 4; i++) {
                                            objectBytes[i] = valueArray[i + 27];
                                        }
                                        workoutRecord.setAvgSpeed(ByteBuffer.wrap(objectBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 2; i++) {
                                            objectBytes[i] = valueArray[i + 35];
                                        }
                                        workoutRecord.setPoolLength(ByteBuffer.wrap(objectBytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 4; i++) {
                                            objectBytes[i] = valueArray[i + 39];
                                        }
                                        workoutRecord.setCalories((int) ByteBuffer.wrap(objectBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 2; i++) {
                                            objectBytes[i] = valueArray[i + 43];
                                        }
                                        workoutRecord.getSwimStats().setAvgSwolf(ByteBuffer.wrap(objectBytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 2; i++) {
                                            objectBytes[i] = valueArray[i + 45];
                                        }
                                        workoutRecord.getSwimStats().setAvgStrokeRate(ByteBuffer.wrap(objectBytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 2; i++) {
                                            objectBytes[i] = valueArray[i + 47];
                                        }
                                        workoutRecord.getSwimStats().setMaxStrokeRate(ByteBuffer.wrap(objectBytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 1; i++) {
                                            objectBytes[i] = valueArray[i + 49];
                                        }
                                        workoutRecord.setAvgHeartbeats((float) ByteBuffer.wrap(objectBytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 1; i++) {
                                            objectBytes[i] = valueArray[i + 51];
                                        }
                                        workoutRecord.getSwimStats().setSwimStroke(ByteBuffer.wrap(objectBytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        service.activityList.get(service.activityIndex).setStats(workoutRecord);
                                        service.requestActivityLap();
                                    }
                                } else {
                                    // Any other status in this state ends the sync.
                                    service.onSyncFailed();
                                }
                            }
                            break;
                        case 53:
                            // Lap replies also go into the current activity's backup file before
                            // any check.
                            appendBackup(RunUtils.buildLogFileName("GoWatch110iPlus", "",
                                    service.activityList.get(service.activityIndex).getStartTime()), valueArray);
                            if (service.syncState == RunSyncServiceFor110iPlus.SyncState.GetActivityLap
                                    && valueArray.length > 3) {
                                code = valueArray[2] & 0xFF;
                                // Status 10 and 240-244, 37 bytes: a time-only start in 3-6,
                                // duration in 7-10, distance and speed as floats in 11-18, bytes
                                // 19-26 unread, calories in 27-30 and heart rate in 35. Codes
                                // 240-244 keep the code as subtype, while 10 leaves the subtype
                                // unset.
                                if (code == 10 || code == 240 || code == 241 || code == 242 || code == 243 || code == 244) {
                                    if (valueArray.length == 37) {
                                        ActivitySummary lap;
                                        service.requestHandler.removeCallbacks(service.stateActionRunnable);
                                        lap = new ActivitySummary();
                                        if (code != 10) {
                                            lap.setSubType(String.valueOf(code));
                                        }

                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 3];
                                        }

                                        date = RunUtils.formatTimeGmt(new Date(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L));
                                        lap.setStartTime(date);
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 4 + 3];
                                        }

                                        lap.setDuration(String.valueOf(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getInt()));
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 3];
                                        }

                                        lap.setDistance(String.valueOf(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 3];
                                        }

                                        lap.setSpeed(String.valueOf(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 4 + 4 + 3];
                                        }

                                        // Calories are rounded up and stored as a double's text,
                                        // so 12.2 gives "13.0".
                                        lap.setCalories(String.valueOf(Math.
                                                ceil(ByteBuffer.wrap(objectBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat())));
                                        lap.setAvgHeartbeats(String.valueOf(valueArray[35] & 0xFF));
                                        service.activityList.get(service.activityIndex).getLaps().add(lap);
                                        // Each stored lap is followed by sendActivityRequest.
                                        service.sendActivityRequest();
                                    }
                                } else if (code == 19 || code == 20 || code == 21 || code == 22 || code == 23 || code == 24) {
                                    // Status 19-24, 39 bytes, repeats the 37-byte layout and adds
                                    // cadence in bytes 37 and 38. The switch maps 20-24 to
                                    // subtypes 240-244, and 19 leaves the subtype unset as status
                                    // 10 does.
                                    if (valueArray.length == 39) {
                                        ActivitySummary lap;
                                        service.requestHandler.removeCallbacks(service.stateActionRunnable);
                                        lap = new ActivitySummary();
                                        switch (code) {
                                            case 19:
                                                break;
                                            case 20:
                                                lap.setSubType(String.valueOf(240));
                                                break;
                                            case 21:
                                                lap.setSubType(String.valueOf(241));
                                                break;
                                            case 22:
                                                lap.setSubType(String.valueOf(242));
                                                break;
                                            case 23:
                                                lap.setSubType(String.valueOf(243));
                                                break;
                                            case 24:
                                                lap.setSubType(String.valueOf(244));
                                                break;
                                        }

                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 3];
                                        }

                                        date = RunUtils.formatTimeGmt(new Date(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L));
                                        lap.setStartTime(date);
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 4 + 3];
                                        }

                                        lap.setDuration(String.valueOf(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getInt()));
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 3];
                                        }

                                        lap.setDistance(String.valueOf(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 3];
                                        }

                                        lap.setSpeed(String.valueOf(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < objectBytes.length;i++) {
                                            objectBytes[i] = valueArray[i + 4 + 4 + 4 + 4 + 4 + 4 + 3];
                                        }

                                        lap.setCalories(String.valueOf(Math.
                                                ceil(ByteBuffer.wrap(objectBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat())));
                                        lap.setAvgHeartbeats(String.valueOf(valueArray[35] & 0xFF));
                                        lap.setAvgStepCadence(String.valueOf(valueArray[37] & 0xFF));
                                        lap.setHighStepCadence(String.valueOf(valueArray[38] & 0xFF));
                                        service.activityList.get(service.activityIndex).getLaps().add(lap);
                                        service.sendActivityRequest();
                                    }
                                } else if (code == 26) {
                                    // Status 26, 36 bytes: start in 3-6, duration 7-10, distance
                                    // 11-14, strokes 15-16, laps 17-18, speed 19-22, calories
                                    // 23-26, swolf 29-30, stroke rate 31-32, heart rate 33 and
                                    // swimStroke 35. Bytes 27-28 and 34 are unread.
                                    if (valueArray.length == 36) {
                                        ActivitySummary lap;
                                        service.requestHandler.removeCallbacks(service.stateActionRunnable);
                                        lap = new ActivitySummary();
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 4; i++) {
                                            objectBytes[i] = valueArray[i + 3];
                                        }

                                        lap.setStartTime(RunUtils.formatTimeGmt(new Date(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 4; i++) {
                                            objectBytes[i] = valueArray[i + 7];
                                        }

                                        lap.setDuration(String.valueOf(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getInt()));
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 4; i++) {
                                            objectBytes[i] = valueArray[i + 11];
                                        }

                                        lap.setDistance(String.valueOf(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 2; i++) {
                                            objectBytes[i] = valueArray[i + 15];
                                        }

                                        lap.getSwimStats().setStrokeCount(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 2; i++) {
                                            objectBytes[i] = valueArray[i + 17];
                                        }

                                        lap.getSwimStats().setTotalLaps(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 4; i++) {
                                            objectBytes[i] = valueArray[i + 19];
                                        }

                                        lap.setSpeed(String.valueOf(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 4; i++) {
                                            objectBytes[i] = valueArray[i + 23];
                                        }

                                        // Unlike the other lap forms, these calories are stored as
                                        // the raw float text with no rounding up.
                                        lap.setCalories(String.valueOf(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 2; i++) {
                                            objectBytes[i] = valueArray[i + 29];
                                        }

                                        lap.getSwimStats().setAvgSwolf(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 2; i++) {
                                            objectBytes[i] = valueArray[i + 31];
                                        }

                                        lap.getSwimStats().setAvgStrokeRate(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 1; i++) {
                                            objectBytes[i] = valueArray[i + 33];
                                        }

                                        lap.setAvgHeartbeats(String.valueOf(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getInt()));
                                        objectBytes = new byte[4];
                                        for (int i = 0; i < 1; i++) {
                                            objectBytes[i] = valueArray[i + 35];
                                        }

                                        lap.getSwimStats().setSwimStroke(ByteBuffer.wrap(objectBytes).
                                                order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        service.activityList.get(service.activityIndex).getLaps().add(lap);
                                        service.sendActivityRequest();
                                    }
                                } else if (code == 7) {
                                    // Status 7 ends the laps and moves to the track-point count
                                    // request.
                                    service.requestHandler.removeCallbacks(service.stateActionRunnable);
                                    service.requestNmeaRecordCount();
                                } else {
                                    // Any other status in this state ends the sync.
                                    service.onSyncFailed();
                                }
                            }
                            break;
                        case 55:
                            appendBackup(RunUtils.buildLogFileName("GoWatch110iPlus", "",
                                    service.activityList.get(service.activityIndex).getStartTime()), valueArray);
                            // The track-point count must come as a seven-byte reply in
                            // GetTotalActivityNmeaRrcords. Bytes 3-6 form a full four-byte
                            // little-endian count, which is stored on the current activity before
                            // the points are requested.
                            if (service.syncState == RunSyncServiceFor110iPlus.SyncState.GetTotalActivityNmeaRrcords
                                    && valueArray.length == 7) {
                                service.requestHandler.removeCallbacks(service.stateActionRunnable);
                                byte[] count = new byte[4];
                                for (int i = 0; i < count.length;i++) {
                                    count[i] = valueArray[i + 3];
                                }

                                service.activityList.get(service.activityIndex).setNmeaCount(ByteBuffer.wrap(count).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                service.requestActivityNmeaData();
                            }
                            break;
                        case 66:
                            // Response 66 is acted on only in MarkRunActivity, where it moves to
                            // the next activity to mark.
                            if (service.syncState == RunSyncServiceFor110iPlus.SyncState.MarkRunActivity) {
                                service.requestHandler.removeCallbacks(service.stateActionRunnable);
                                service.markNextRunActivity();
                            }
                            break;
                        case 74:
                            // Response 74 is handled in any state. It cancels the watchdog and
                            // starts marking activities.
                            service.requestHandler.removeCallbacks(service.stateActionRunnable);
                            service.markRunActivities();
                            break;
                    }

                }

            }
            else if (service.retryCount == 0 && (service.syncState != RunSyncServiceFor110iPlus.SyncState.ConnectionDevice)
                    && (service.syncState != RunSyncServiceFor110iPlus.SyncState.MarkRunActivity)
                    && (service.syncState != RunSyncServiceFor110iPlus.SyncState.StopActivityTransmission)
                    && (service.syncState != RunSyncServiceFor110iPlus.SyncState.End)) {
                // Reached for any action other than the four handled above. Example: an unknown
                // broadcast during GetActivityLap with retryCount 0 ends the sync. The same
                // broadcast after a signal-strength retry, or while connecting, is ignored.
                service.onSyncFailed();
            }
        }
    }




    /**
     * Starts a fresh backup file, and writes nothing when freePath is null. The backup folder is
     * created if missing and any file of the same name is removed. A new file is then created and
     * filled through appendBackup. An IOException from createNewFile is swallowed and not reported
     * to the caller.
     */
    private void saveBackup(String fileName, byte[] data) {
        if (this.service.freePath != null) {
            File backupDir = new File(this.service.freePath + File.separator + "backup");
            if (!backupDir.exists()) {
                backupDir.mkdirs();
            }
            File backupFile = new File(this.service.freePath + File.separator + "backup" + File.separator + fileName);
            // Deleting first means a second response with the same file name replaces the earlier
            // backup instead of extending it.
            if (backupFile.exists()) {
                backupFile.delete();
            }
            if (!backupFile.exists()) {
                try {
                    backupFile.createNewFile();
                    this.appendBackup(fileName, data);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Appends raw bytes to a file in the backup folder under freePath, and does nothing when
     * freePath is null. FileOutputStream in append mode creates the file if it is absent, so
     * appends work without saveBackup as long as the folder exists. Write errors, including a
     * missing folder, are printed and otherwise ignored.
     */
    private void appendBackup(String fileName, byte[] data) {
        if (this.service.freePath != null) {
            File backupFile = new File(this.service.freePath + File.separator + "backup" + File.separator + fileName);
            backupFile.exists();
            try {
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(backupFile, true));
                out.write(data);
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
