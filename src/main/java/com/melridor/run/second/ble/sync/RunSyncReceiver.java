/*
 * Drives one sync session with a wearable by reacting to broadcast intents while the owning
 * service reports that a sync is running. Data intents carry raw notification packets. A header
 * byte in each packet says whether it stands alone, starts, continues or ends a message. Packets
 * are joined in the service's logBuilder until a message is complete, then turned back into bytes.
 * The first byte of the message picks the handler. Each handler checks the service's current
 * syncState, reads little-endian fields at fixed offsets into records held by the service, and
 * calls the service method for the next request, an acknowledgement or failure. All sync state
 * lives in fields of the service and is read and written directly from here, including syncState,
 * activities, activityIndex, retryCount, the ack offsets and the timeout and retry tasks. Raw
 * messages are also written under storagePath/backup: a message starts or restarts a file, and
 * later messages are appended to the same file name.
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
import java.util.Iterator;

import org.json.JSONObject;

import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.data.ActivityRecord2;
import com.melridor.run.second.ui.data.ActivitySummary;
import com.melridor.run.second.ui.data.TrackPoint;
import com.melridor.run.second.ui.data.WorkoutRecord;
import com.melridor.run.second.util.ActivityTypeNames;
import com.melridor.run.second.util.RunUtils;

/**
 * Stateless bridge between the broadcast system and the service: every decision reads or writes
 * fields of the service, so the order in which the service sets syncState before sending a request
 * decides which reply handler below will accept the answer.
 */
class RunSyncReceiver extends BroadcastReceiver {
  /**
   * The service whose fields hold the whole sync state; this receiver keeps nothing of its own
   * between broadcasts.
   */
  final RunSyncServiceFor110i service;
  
  RunSyncReceiver(RunSyncServiceFor110i service) {
    this.service = service;
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
    // While no sync is running, every broadcast is ignored, including data packets that arrive
    // late.
    if (this.service.syncing) {
      String action = intent.getAction();
      // A disconnect only raises the service's reconnect counter; reconnecting and timeouts are
      // left to the service.
      if (action.equals("ACTION_DISCONNECT_110I")) {
        this.service.reconnectsInActivity++;
      } else if (action.equals("ACTION_GET_RSSI_110I")) {
        // The flag is cleared before the signal check, so only the first signal-strength reply
        // after the service sets connected again is acted on.
        if (this.service.connected) {
          this.service.connected = false;
          // A missing extra yields -999, which is below the threshold and so fails the sync.
          int rssi = intent.getIntExtra("RECEIVE_RSSI", -999);
          // Retry needs a signal stronger than -90 and a counter of at most 10. The counter is
          // raised before retrying, so with a strong signal counts 0 through 10 pass: at 10 it
          // becomes 11, and the next reply fails the sync.
          if (rssi > -90 && this.service.retryCount <= 10) {
            this.service.retryCount++;
            // Only a session that is reading fitness records steps back to asking for the record
            // count. In any other state the counter still rises, but no new request is sent from
            // here.
            if (this.service.syncState == RunSyncServiceFor110i.SyncState.GetFitnessData) {
              this.service.syncState = RunSyncServiceFor110i.SyncState.GetTotalFitnessData;
              this.service.requestTotalFitnessData();
            }
          } else {
            this.service.onSyncFailed();
          }
        } 
      } else if (action.equals("ACTION_BATTERY_DATA_110i")) {
        // The scan retry is cancelled on any battery reply. The session is only started, through
        // the cookie request, while the state is still ConnectionDevice.
        this.service.handler.removeCallbacks(this.service.scanRetryTask);
        if (this.service.syncState == RunSyncServiceFor110i.SyncState.ConnectionDevice) {
          this.service.handler.removeCallbacks(this.service.scanRetryTask);
          // The static session id is set before requestCookie is called, so the request is built
          // with this value.
          RunSyncServiceFor110i.sessionId = 2;
          this.service.requestCookie();
        } 
      } else if (action.equals("ACTION_DATA_AVAILABLE_110i")) {
        byte[] bytes = intent.getByteArrayExtra("RECEIVE_RAWDATA");
        StringBuilder builder = new StringBuilder(bytes.length);
        for (byte byteChar : bytes)
          builder.append(String.format("%02X ", new Object[] { Byte.valueOf(byteChar) })); 
        // Set only when a message is complete: a standalone packet ("00") or an accepted last
        // packet ("10"). Start and middle packets leave it false, and nothing is parsed until the
        // message is whole.
        boolean isValid = false;
        // Header byte: the top two bits mark the packet's place in a message, the low five bits its sequence number
        String binary = RunUtils.formatBinary8(String.format("%02X", new Object[] { 
                Byte.valueOf(bytes[0]) }));
        // Bit 2 of the header is skipped. For example, the string "01000101" gives start "01" and
        // sequence "00101", which is 5.
        String splitStart = binary.substring(0, 2);
        String splitEnd = binary.substring(3, 8);
        // A standalone packet replaces anything half-assembled. A message that was being built is
        // dropped, although hasPendingUpload stays set.
        if (splitStart.equals("00")) {
          // Only bytes after the header are kept, as space-separated two-digit hex, which is the
          // form the parser below strips and re-reads.
          this.service.logBuilder = new StringBuilder();
          for (int i = 1; i < bytes.length; i++) {
            byte byteChar = bytes[i];
            this.service.logBuilder.append(String.format("%02X ", new Object[] { Byte.valueOf(byteChar) }));
          }
          isValid = true;
        } else if (splitStart.equals("01")) {
          this.service.hasPendingUpload = true;
          this.service.lastIndex = Integer.parseInt(splitEnd, 2);
          this.service.logBuilder = new StringBuilder();
          for (int i = 1; i < bytes.length; i++) {
            byte byteChar = bytes[i];
            this.service.logBuilder.append(String.format("%02X ", new Object[] { Byte.valueOf(byteChar) }));
          } 
        } else if (splitStart.equals("11")) {
          if (this.service.hasPendingUpload) {
            int newIndex = Integer.parseInt(splitEnd, 2);
            // Sequence numbers are five bits and wrap. For example, last 5 with new 6 is accepted,
            // last 31 with new 0 is accepted, and last 5 with new 7 is rejected.
            if (newIndex - this.service.lastIndex == 1 || (this.service.lastIndex == 31 && newIndex == 0)) {
              this.service.lastIndex = newIndex;
              int i = 1;
              while (i < bytes.length) {
                byte byteChar = bytes[i];
                this.service.logBuilder.append(String.format("%02X ", new Object[] { Byte.valueOf(byteChar) }));
                i++;
              } 
            } 
          } 
        } else if (splitStart.equals("10") && 
          this.service.hasPendingUpload) {
          int newIndex = Integer.parseInt(splitEnd, 2);
          if (newIndex - this.service.lastIndex == 1 || (this.service.lastIndex == 31 && newIndex == 0)) {
            this.service.lastIndex = newIndex;
            for (int i = 1; i < bytes.length; i++) {
              byte byteChar = bytes[i];
              this.service.logBuilder.append(String.format("%02X ", new Object[] { Byte.valueOf(byteChar) }));
            } 
            isValid = true;
            this.service.hasPendingUpload = false;
          } 
        } 
        if (isValid) {
          String data = this.service.logBuilder.toString();
          // BigInteger with radix 16 needs a continuous hex string, so the separators added while
          // assembling are removed here.
          data = data.replace(" ", "");
          // toByteArray gives the minimal two's-complement form. Leading zero bytes of the message
          // are not kept, and a zero byte is put in front when the first byte's top bit is set.
          // Every type handled below lies between 14 and 74, so its top bit is clear.
          byte[] rawdata = (new BigInteger(data, 16)).toByteArray();
          // The type is read unsigned from the first byte. In most handlers byte 2 is a sub-id and
          // fields start at byte 3; byte 1 is never read here.
          int msgType = rawdata[0] & 0xFF;
          byte[] tempData;
          int i;
          // Message types not listed have no case, so such messages are dropped without any reply
          // or state change.
          switch (msgType) {
            // A reply accepted only in the GetDeviceFirmwareVersion state; in any other state it
            // is dropped.
            case 14:
              if (this.service.syncState != RunSyncServiceFor110i.SyncState.GetDeviceFirmwareVersion)
                break; 
              if (rawdata.length > 3) {
                // The sync timeout is cancelled as soon as a long enough reply arrives, even if
                // the sub-id then turns out to be wrong and the sync fails.
                this.service.syncHandler.removeCallbacks(this.service.syncTimeoutTask);
                int subMsgType = rawdata[2] & 0xFF;
                if (subMsgType == 1) {
                  // The length byte is signed, so a value of 0x80 or more reads as negative. The
                  // check rejects that and any length running past the end of the message.
                  int versionLength = rawdata[3];
                  if (versionLength < 0 || versionLength > rawdata.length - 4) {
                    this.service.onSyncFailed();
                    break;
                  }
                  tempData = new byte[versionLength];
                  // Copies bytes starting at offset 4. For example, a length of 5 copies
                  // rawdata[4] to rawdata[8].
                  for (i = 0; i < tempData.length; i++)
                    tempData[i] = rawdata[i + 3 + 1]; 
                  try {
                    String firmwareVersion = new String(tempData, "UTF-8");
                    // Of all stored devices with the product-line string used in this file, the
                    // first one found is kept and updated. Every later match is deleted by MAC
                    // address, so afterwards at most one such entry remains.
                    Iterator<DeviceInfo> iterator = RunUtils.deviceManager.getDeviceInfos().iterator();
                    DeviceInfo front110i = null;
                    while (iterator.hasNext()) {
                      DeviceInfo device = iterator.next();
                      if (device.getProductLine().equals("GoWatch110i"))
                        if (front110i == null) {
                          front110i = device;
                        } else {
                          RunUtils.deviceManager.deleteDeviceInfo(device.getMacAddress());
                        }  
                    } 
                    // The stored details must parse as JSON. If they do not, or any step here
                    // throws, the catch below fails the sync. The version is merged into the
                    // existing JSON, so other keys are kept.
                    if (front110i != null) {
                      JSONObject deviceInfo = new JSONObject(front110i.getDetails());
                      deviceInfo.put("firmwareVersion", firmwareVersion);
                      front110i.setDetails(deviceInfo.toString());
                      front110i.setLastSyncTime(new Date());
                      RunUtils.deviceManager.saveDeviceInfo(front110i, front110i.getMacAddress());
                    } 
                  } catch (Exception e) {
                    this.service.onSyncFailed();
                  } finally {
                    // Runs after every firmware parse with a sub-id of 1, including right after
                    // onSyncFailed from the catch.
                    this.service.beginSetStepGoal();
                  } 
                } else {
                  // A sub-id other than 1 fails the sync. A reply of 3 bytes or fewer does nothing
                  // and leaves the timeout armed.
                  this.service.onSyncFailed();
                } 
              } 
              break;
            // Accepted in any state: the timeout is cancelled and the cloud upload starts.
            case 18:
              this.service.syncHandler.removeCallbacks(this.service.syncTimeoutTask);
              this.service.startCloudUpload();
              break;
            case 49:
              // The early return ends onReceive just as break would, since nothing follows the
              // switch.
              if (this.service.syncState != RunSyncServiceFor110i.SyncState.GetTotalActivityRecords)
                return; 
              if (rawdata.length > 3) {
                int sid = rawdata[2] & 0xFF;
                // Sub-id 6 describes one activity in exactly 9 bytes: start time in seconds at 3
                // to 6, type id at 7, and title index at 8. Any other length is ignored, and the
                // timeout stays armed.
                if (sid == 6) {
                  if (rawdata.length == 9) {
                    this.service.syncHandler.removeCallbacks(this.service.syncTimeoutTask);
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3]; 
                    ActivityRecord activity = new ActivityRecord();
                    // Multiplying by the long 1000L turns seconds into milliseconds without int
                    // overflow.
                    activity.setStartTime(RunUtils.formatDateTimeGmt(new Date(ByteBuffer.wrap(tempData)
                            .order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                    activity.setTypeId(rawdata[7]);
                    // The index is a signed byte. A value outside the names table, including a
                    // negative one, leaves the title unset rather than throwing.
                    int typeIndex = rawdata[8];
                    if (typeIndex >= 0 && typeIndex < ActivityTypeNames.NAMES.length)
                      activity.setTitle(ActivityTypeNames.NAMES[typeIndex]);
                    activity.setOwnerGid(Integer.valueOf(RunUtils.getAccountGid(this.service))
                        .intValue());
                    activity.setSourceName("GoWatch110i");
                    // Activities are appended in the order the device lists them. The later
                    // handlers for types 51, 53, 55 and 61 reach the current one through
                    // activityIndex, which the service must keep inside this list.
                    this.service.activities.add(activity);
                    // The backup file name is derived from the activity's start time.
                    // saveBackupFile starts that file afresh with this message, and later replies
                    // for the same activity rebuild the same name to append to it.
                    String logFileName = RunUtils.buildLogFileName("GoWatch110i_", "", 
                        activity
                        .getStartTime());
                    saveBackupFile(logFileName, rawdata);
                    // Acknowledging asks the device for the next entry. The list ends when sub-id
                    // 7 arrives.
                    this.service.sendEndAck();
                  } 
                  break;
                } 
                // Sub-id 7 ends the listing, and the service moves on to fetch each activity in
                // turn.
                if (sid == 7) {
                  this.service.syncHandler.removeCallbacks(this.service.syncTimeoutTask);
                  this.service.syncNextActivity();
                } 
              } 
              break;
            // The message is appended to the current activity's backup before the state check, so
            // it is logged even when it is then ignored. This needs activities to be non-empty and
            // activityIndex to be a valid position in it.
            case 51:
              appendBackupFile(
                  RunUtils.buildLogFileName("GoWatch110i_", "", ((ActivityRecord)this.service.activities
                    .get(this.service.activityIndex)).getStartTime()), rawdata);
              if (this.service.syncState != RunSyncServiceFor110i.SyncState.GetActivitySummary)
                break; 
              if (rawdata.length > 3) {
                int sid = rawdata[2] & 0xFF;
                // Sub-id 13 uses 45 bytes: start at 3, duration at 7, distance float at 11, climb
                // int at 23, calories float at 27, steps at 31, pressure at 35, temperature at 39
                // and heart rate at 43. Bytes 15 to 22 and 44 are not read.
                if (sid == 13) {
                  if (rawdata.length == 45) {
                    this.service.syncHandler.removeCallbacks(this.service.syncTimeoutTask);
                    WorkoutRecord workout = new WorkoutRecord();
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3]; 
                    workout.setStartTime(RunUtils.formatDateTimeGmt(
                          new Date(ByteBuffer.wrap(tempData)
                          .order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4]; 
                    workout.setDuration(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getInt());
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4]; 
                    workout.setDistance(
                        ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4]; 
                    workout.setTotalClimb((float) ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN)
                        .getInt());
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 4]; 
                    // The float is truncated by the cast. For example, 123.9 becomes 123.
                    workout.setCalories((int)
                        ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 4]; 
                    workout.setSteps(
                        ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getInt());
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4]; 
                    workout.setAvgPressure(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN)
                        .getFloat());
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4]; 
                    workout.setAvgTemperature(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN)
                        .getFloat());
                    // Heart rate is one unsigned byte, 0 to 255.
                    workout.setAvgHeartbeats((float) (rawdata[43] & 0xFF));
                    ((ActivityRecord)this.service.activities.get(this.service.activityIndex))
                      .setStats(workout);
                    // Stats replace any stats already on the current activity. The service then
                    // asks for the next part of the details.
                    this.service.requestActivityDetails();
                  } 
                  break;
                } 
                // Sub-id 14 uses exactly 148 bytes: six four-byte fields from offset 3, then a
                // 35-byte block at 27, time at 62, duration at 66, a 35-byte block at 70, time at
                // 105, duration at 109 and a 35-byte block at 113, which ends at 147.
                if (sid == 14) {
                  if (rawdata.length == 148) {
                    this.service.syncHandler.removeCallbacks(this.service.syncTimeoutTask);
                    WorkoutRecord workout = new WorkoutRecord();
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3]; 
                    workout.setStartTime(RunUtils.formatDateTimeGmt(
                          new Date(ByteBuffer.wrap(tempData)
                          .order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4]; 
                    workout.setDuration(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getInt());
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4]; 
                    workout.setDistance(
                        ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4 + 4]; 
                    workout.setCalories((int)
                        ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4 + 4 + 4]; 
                    workout.setAvgPressure(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN)
                        .getFloat());
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4]; 
                    workout.setAvgTemperature(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN)
                        .getFloat());
                    ((ActivityRecord)this.service.activities.get(this.service.activityIndex))
                      .setStats(workout);
                    // The first 35-byte block starts at 3 + 6 * 4 = 27 and is decoded by the
                    // service's parseActivityData.
                    tempData = new byte[35];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 4]; 
                    ActivitySummary activitySummary1 = this.service.parseActivityData(tempData);
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 35]; 
                    byte[] activityDuration = new byte[4];
                    for (i = 0; i < activityDuration.length; i++)
                      activityDuration[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 35 + 4]; 
                    // The two short sections between blocks become laps built here, with fixed
                    // sub-types 243 and 244 and a heart rate of "0". Their times go through
                    // formatTimeGmt, not the date-and-time form used for the workout.
                    ActivitySummary activitySummary2 = new ActivitySummary();
                    activitySummary2.setSubType(String.valueOf(243));
                    activitySummary2.setStartTime(
                        RunUtils.formatTimeGmt(new Date(ByteBuffer.wrap(tempData)
                            .order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                    activitySummary2.setDuration(
                        String.valueOf(ByteBuffer.wrap(activityDuration).order(ByteOrder.LITTLE_ENDIAN).getInt()));
                    activitySummary2.setAvgHeartbeats("0");
                    tempData = new byte[35];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 35 + 4 + 4]; 
                    ActivitySummary activitySummary3 = this.service.parseActivityData(tempData);
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 35 + 4 + 4 + 35]; 
                    activityDuration = new byte[4];
                    for (i = 0; i < activityDuration.length; i++)
                      activityDuration[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 35 + 4 + 4 
                        + 35 + 4]; 
                    ActivitySummary activitySummary4 = new ActivitySummary();
                    activitySummary4.setSubType(String.valueOf(244));
                    activitySummary4.setStartTime(
                        RunUtils.formatTimeGmt(new Date(ByteBuffer.wrap(tempData)
                            .order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                    activitySummary4.setDuration(
                        String.valueOf(ByteBuffer.wrap(activityDuration).order(ByteOrder.LITTLE_ENDIAN).getInt()));
                    activitySummary4.setAvgHeartbeats("0");
                    tempData = new byte[35];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 35 + 4 + 4 + 35 + 4 + 
                        4]; 
                    // The five laps are added after all parsing is done, in byte order: block,
                    // timed section, block, timed section, block. A parse exception therefore adds
                    // none of them.
                    ActivitySummary activitySummary5 = this.service.parseActivityData(tempData);
                    ((ActivityRecord)this.service.activities.get(this.service.activityIndex))
                      .getLaps().add(activitySummary1);
                    ((ActivityRecord)this.service.activities.get(this.service.activityIndex))
                      .getLaps().add(activitySummary2);
                    ((ActivityRecord)this.service.activities.get(this.service.activityIndex))
                      .getLaps().add(activitySummary3);
                    ((ActivityRecord)this.service.activities.get(this.service.activityIndex))
                      .getLaps().add(activitySummary4);
                    ((ActivityRecord)this.service.activities.get(this.service.activityIndex))
                      .getLaps().add(activitySummary5);
                    this.service.requestActivityDetails();
                  } 
                  break;
                } 
                // Sub-id 17 uses 47 bytes. The layout is that of sub-id 13, plus average cadence
                // at 45 and peak cadence at 46, each an unsigned byte. Byte 44 is not read.
                if (sid == 17) {
                  if (rawdata.length == 47) {
                    this.service.syncHandler.removeCallbacks(this.service.syncTimeoutTask);
                    WorkoutRecord workout = new WorkoutRecord();
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3]; 
                    workout.setStartTime(RunUtils.formatDateTimeGmt(
                          new Date(ByteBuffer.wrap(tempData)
                          .order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4]; 
                    workout.setDuration(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getInt());
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4]; 
                    workout.setDistance(
                        ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4]; 
                    workout.setTotalClimb((float) ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN)
                        .getInt());
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 4]; 
                    workout.setCalories((int)
                        ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 4]; 
                    workout.setSteps(
                        ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getInt());
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4]; 
                    workout.setAvgPressure(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN)
                        .getFloat());
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4]; 
                    workout.setAvgTemperature(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN)
                        .getFloat());
                    workout.setAvgHeartbeats((float) (rawdata[43] & 0xFF));
                    workout.setAvgStepCadence(rawdata[45] & 0xFF);
                    workout.setHighStepCadence(rawdata[46] & 0xFF);
                    ((ActivityRecord)this.service.activities.get(this.service.activityIndex))
                      .setStats(workout);
                    this.service.requestActivityDetails();
                  } 
                  break;
                } 
                // Sub-id 18 uses exactly 154 bytes. The layout is that of sub-id 14, but the three
                // blocks are 37 bytes, at 27, 68 and 113, and are decoded by parseActivityRecord.
                // The timed sections are at 64 and 109.
                if (sid == 18) {
                  if (rawdata.length == 154) {
                    this.service.syncHandler.removeCallbacks(this.service.syncTimeoutTask);
                    WorkoutRecord workout = new WorkoutRecord();
                    // The buffer named measurementStartTime is reused for every field in this
                    // branch, not only for the start time.
                    byte[] measurementStartTime = new byte[4];
                    for (i = 0; i < measurementStartTime.length; i++)
                      measurementStartTime[i] = rawdata[i + 3]; 
                    workout.setStartTime(RunUtils.formatDateTimeGmt(
                          new Date(ByteBuffer.wrap(measurementStartTime)
                          .order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                    measurementStartTime = new byte[4];
                    for (i = 0; i < measurementStartTime.length; i++)
                      measurementStartTime[i] = rawdata[i + 3 + 4]; 
                    workout.setDuration(
                        ByteBuffer.wrap(measurementStartTime).order(ByteOrder.LITTLE_ENDIAN)
                        .getInt());
                    measurementStartTime = new byte[4];
                    for (i = 0; i < measurementStartTime.length; i++)
                      measurementStartTime[i] = rawdata[i + 3 + 4 + 4]; 
                    workout.setDistance(
                        ByteBuffer.wrap(measurementStartTime).order(ByteOrder.LITTLE_ENDIAN)
                        .getFloat());
                    measurementStartTime = new byte[4];
                    for (i = 0; i < measurementStartTime.length; i++)
                      measurementStartTime[i] = rawdata[i + 3 + 4 + 4 + 4]; 
                    workout.setCalories((int)
                        ByteBuffer.wrap(measurementStartTime).order(ByteOrder.LITTLE_ENDIAN)
                        .getFloat());
                    measurementStartTime = new byte[4];
                    for (i = 0; i < measurementStartTime.length; i++)
                      measurementStartTime[i] = rawdata[i + 3 + 4 + 4 + 4 + 4]; 
                    workout.setAvgPressure(
                        ByteBuffer.wrap(measurementStartTime).order(ByteOrder.LITTLE_ENDIAN)
                        .getFloat());
                    measurementStartTime = new byte[4];
                    for (i = 0; i < measurementStartTime.length; i++)
                      measurementStartTime[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4]; 
                    workout.setAvgTemperature(
                        ByteBuffer.wrap(measurementStartTime).order(ByteOrder.LITTLE_ENDIAN)
                        .getFloat());
                    ((ActivityRecord)this.service.activities.get(this.service.activityIndex))
                      .setStats(workout);
                    // The first 37-byte block starts at 3 + 6 * 4 = 27 and ends at 63, just before
                    // the time field at 64.
                    measurementStartTime = new byte[37];
                    for (i = 0; i < measurementStartTime.length; i++)
                      measurementStartTime[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 4]; 
                    ActivitySummary activitySummary1 = this.service.parseActivityRecord(
                        measurementStartTime);
                    measurementStartTime = new byte[4];
                    for (i = 0; i < measurementStartTime.length; i++)
                      measurementStartTime[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 37]; 
                    byte[] activityDuration = new byte[4];
                    for (i = 0; i < activityDuration.length; i++)
                      activityDuration[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 37 + 4]; 
                    ActivitySummary activitySummary2 = new ActivitySummary();
                    activitySummary2.setSubType(String.valueOf(243));
                    activitySummary2.setStartTime(
                        RunUtils.formatTimeGmt(new Date(ByteBuffer.wrap(measurementStartTime)
                            .order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                    activitySummary2.setDuration(
                        String.valueOf(ByteBuffer.wrap(activityDuration).order(ByteOrder.LITTLE_ENDIAN).getInt()));
                    activitySummary2.setAvgHeartbeats("0");
                    measurementStartTime = new byte[37];
                    for (i = 0; i < measurementStartTime.length; i++)
                      measurementStartTime[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 37 + 
                        4 + 4]; 
                    ActivitySummary activitySummary3 = this.service.parseActivityRecord(
                        measurementStartTime);
                    measurementStartTime = new byte[4];
                    for (i = 0; i < measurementStartTime.length; i++)
                      measurementStartTime[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 37 + 4 + 4 + 37]; 
                    activityDuration = new byte[4];
                    for (i = 0; i < activityDuration.length; i++)
                      activityDuration[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 37 + 4 + 4 
                        + 37 + 4]; 
                    ActivitySummary activitySummary4 = new ActivitySummary();
                    activitySummary4.setSubType(String.valueOf(244));
                    activitySummary4.setStartTime(
                        RunUtils.formatTimeGmt(new Date(ByteBuffer.wrap(measurementStartTime)
                            .order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                    activitySummary4.setDuration(
                        String.valueOf(ByteBuffer.wrap(activityDuration).order(ByteOrder.LITTLE_ENDIAN).getInt()));
                    activitySummary4.setAvgHeartbeats("0");
                    measurementStartTime = new byte[37];
                    for (i = 0; i < measurementStartTime.length; i++)
                      measurementStartTime[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 37 + 
                        4 + 4 + 37 + 4 + 4]; 
                    ActivitySummary activitySummary5 = this.service.parseActivityRecord(
                        measurementStartTime);
                    ((ActivityRecord)this.service.activities.get(this.service.activityIndex))
                      .getLaps().add(activitySummary1);
                    ((ActivityRecord)this.service.activities.get(this.service.activityIndex))
                      .getLaps().add(activitySummary2);
                    ((ActivityRecord)this.service.activities.get(this.service.activityIndex))
                      .getLaps().add(activitySummary3);
                    ((ActivityRecord)this.service.activities.get(this.service.activityIndex))
                      .getLaps().add(activitySummary4);
                    ((ActivityRecord)this.service.activities.get(this.service.activityIndex))
                      .getLaps().add(activitySummary5);
                    this.service.requestActivityDetails();
                  } 
                  break;
                } 
                // Sub-id 25 uses exactly 52 bytes, read at fixed offsets. Bytes 31 to 34, 37 to 38
                // and 50 are not read.
                if (sid == 25) {
                  if (rawdata.length == 52) {
                    this.service.syncHandler.removeCallbacks(this.service.syncTimeoutTask);
                    WorkoutRecord workout = new WorkoutRecord();
                    tempData = new byte[4];
                    for (i = 0; i < 4; i++)
                      tempData[i] = rawdata[i + 3]; 
                    workout.setStartTime(RunUtils.formatDateTimeGmt(
                          new Date(ByteBuffer.wrap(tempData)
                          .order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                    tempData = new byte[4];
                    for (i = 0; i < 4; i++)
                      tempData[i] = rawdata[i + 7]; 
                    workout.setDuration(ByteBuffer.wrap(tempData)
                        .order(ByteOrder.LITTLE_ENDIAN).getInt());
                    tempData = new byte[4];
                    for (i = 0; i < 4; i++)
                      tempData[i] = rawdata[i + 11]; 
                    workout.setDistance(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN)
                        .getFloat());
                    tempData = new byte[4];
                    for (i = 0; i < 4; i++)
                      tempData[i] = rawdata[i + 15]; 
                    workout.setAvgPressure(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                    tempData = new byte[4];
                    for (i = 0; i < 4; i++)
                      tempData[i] = rawdata[i + 19]; 
                    workout.setAvgTemperature(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN)
                        .getFloat());
                    // Two-byte fields are read into four-byte buffers so the upper bytes stay zero
                    tempData = new byte[4];
                    // Only the low two bytes are filled, so the value is an unsigned number from 0
                    // to 65535. For example, bytes 0x10 0x01 read as 0x0110, which is 272.
                    for (i = 0; i < 2; i++)
                      tempData[i] = rawdata[i + 23]; 
                    workout.getDetails().setMaxAltitudeDiff(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN)
                        .getInt());
                    tempData = new byte[4];
                    for (i = 0; i < 2; i++)
                      tempData[i] = rawdata[i + 25]; 
                    workout.getDetails().setMinAltitudeDiff(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN)
                        .getInt());
                    tempData = new byte[4];
                    for (i = 0; i < 4; i++)
                      tempData[i] = rawdata[i + 27]; 
                    workout.setAvgSpeed(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN)
                        .getFloat());
                    tempData = new byte[4];
                    for (i = 0; i < 2; i++)
                      tempData[i] = rawdata[i + 35]; 
                    workout.setMaxPace(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getInt());
                    tempData = new byte[4];
                    for (i = 0; i < 4; i++)
                      tempData[i] = rawdata[i + 39]; 
                    workout.setCalories((int)
                        ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                    tempData = new byte[4];
                    for (i = 0; i < 2; i++)
                      tempData[i] = rawdata[i + 43]; 
                    workout.getDetails().setAvgStride(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getInt());
                    tempData = new byte[4];
                    for (i = 0; i < 2; i++)
                      tempData[i] = rawdata[i + 45]; 
                    workout.getDetails().setMaxStride(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getInt());
                    tempData = new byte[4];
                    for (i = 0; i < 2; i++)
                      tempData[i] = rawdata[i + 47]; 
                    workout.getDetails().setMinStride(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getInt());
                    tempData = new byte[4];
                    // A one-byte field read through a four-byte little-endian buffer gives an
                    // unsigned value from 0 to 255.
                    for (i = 0; i < 1; i++)
                      tempData[i] = rawdata[i + 49]; 
                    workout.setAvgHeartbeats((float)
                        ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getInt());
                    tempData = new byte[4];
                    for (i = 0; i < 1; i++)
                      tempData[i] = rawdata[i + 51]; 
                    workout.getDetails().setAerobicLevel(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN)
                        .getInt());
                    ((ActivityRecord)this.service.activities.get(this.service.activityIndex))
                      .setStats(workout);
                    // As in the other summary forms, stats are set on the current activity and the
                    // next detail request follows.
                    this.service.requestActivityDetails();
                  } 
                  break;
                } 
                // A sub-id with no branch here fails the sync. A known sub-id with an unexpected
                // length only breaks, which leaves the timeout armed.
                this.service.onSyncFailed();
              } 
              break;
            // Lap replies, logged to the activity backup before the state check and parsed only in
            // the GetActivityLap state.
            case 53:
              appendBackupFile(
                  RunUtils.buildLogFileName("GoWatch110i_", "", ((ActivityRecord)this.service.activities
                    .get(this.service.activityIndex)).getStartTime()), rawdata);
              if (this.service.syncState != RunSyncServiceFor110i.SyncState.GetActivityLap)
                break; 
              if (rawdata.length > 3) {
                int sid = rawdata[2] & 0xFF;
                // Lap form with sub-id 10 or 240 to 244, exactly 37 bytes: start at 3, duration at
                // 7, distance at 11, speed at 15, calories at 27 and heart rate at 35. Bytes 19 to
                // 26 and 31 to 34 are not read. Sub-id 10 leaves the sub-type unset, and every
                // other sub-id is stored as its own sub-type.
                if (sid == 10 || sid == 240 || sid == 241 || sid == 242 || sid == 243 || sid == 244) {
                  if (rawdata.length == 37) {
                    this.service.syncHandler.removeCallbacks(this.service.syncTimeoutTask);
                    ActivitySummary activity = new ActivitySummary();
                    if (sid != 10)
                      activity.setSubType(String.valueOf(sid)); 
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3]; 
                    activity.setStartTime(RunUtils.formatTimeGmt(
                          new Date(ByteBuffer.wrap(tempData)
                          .order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4]; 
                    activity.setDuration(
                        String.valueOf(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getInt()));
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4]; 
                    activity.setDistance(
                        String.valueOf(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4 + 4]; 
                    activity.setSpeed(
                        String.valueOf(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 4]; 
                    // Calories are rounded up and stored as the string form of a double. For
                    // example, 12.1 becomes "13.0".
                    activity.setCalories(
                        String.valueOf(Math.ceil(
                          ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN)
                          .getFloat())));
                    activity.setAvgHeartbeats(String.valueOf(rawdata[35] & 0xFF));
                    ((ActivityRecord)this.service.activities.get(this.service.activityIndex))
                      .getLaps().add(activity);
                    // Each accepted lap is acknowledged so that the device sends the next one.
                    this.service.sendEndAck();
                  } 
                  break;
                } 
                // Extended lap form of exactly 39 bytes. Sub-ids 20 to 24 map to sub-types 240 to
                // 244, and 19 leaves the sub-type unset. The layout is that of the 37-byte form,
                // plus cadence bytes at 37 and 38.
                if (sid == 19 || sid == 20 || sid == 21 || sid == 22 || sid == 23 || sid == 24) {
                  if (rawdata.length == 39) {
                    this.service.syncHandler.removeCallbacks(this.service.syncTimeoutTask);
                    ActivitySummary activity = new ActivitySummary();
                    switch (sid) {
                      case 20:
                        activity.setSubType(String.valueOf(240));
                        break;
                      case 21:
                        activity.setSubType(String.valueOf(241));
                        break;
                      case 22:
                        activity.setSubType(String.valueOf(242));
                        break;
                      case 23:
                        activity.setSubType(String.valueOf(243));
                        break;
                      case 24:
                        activity.setSubType(String.valueOf(244));
                        break;
                    } 
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3]; 
                    activity.setStartTime(RunUtils.formatTimeGmt(
                          new Date(ByteBuffer.wrap(tempData)
                          .order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4]; 
                    activity.setDuration(
                        String.valueOf(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getInt()));
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4]; 
                    activity.setDistance(
                        String.valueOf(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4 + 4]; 
                    activity.setSpeed(
                        String.valueOf(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                    tempData = new byte[4];
                    for (i = 0; i < tempData.length; i++)
                      tempData[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 4]; 
                    activity.setCalories(
                        String.valueOf(Math.ceil(
                          ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN)
                          .getFloat())));
                    activity.setAvgHeartbeats(String.valueOf(rawdata[35] & 0xFF));
                    activity.setAvgStepCadence(String.valueOf(rawdata[37] & 0xFF));
                    activity.setHighStepCadence(String.valueOf(rawdata[38] & 0xFF));
                    ((ActivityRecord)this.service.activities.get(this.service.activityIndex))
                      .getLaps().add(activity);
                    this.service.sendEndAck();
                  } 
                  break;
                } 
                // Sub-id 7 ends the lap list. The service then asks how many track points the
                // activity has.
                if (sid == 7) {
                  this.service.syncHandler.removeCallbacks(this.service.syncTimeoutTask);
                  this.service.requestNmeaRecordCount();
                  break;
                } 
                // Sub-id 26 uses exactly 36 bytes, with two-byte altitude fields at 15 and 17 and
                // stride fields at 29 and 31. Calories at 23 are not rounded here, and bytes 27 to
                // 28 and 34 are not read.
                if (sid == 26) {
                  if (rawdata.length == 36) {
                    this.service.syncHandler.removeCallbacks(this.service.syncTimeoutTask);
                    ActivitySummary activity = new ActivitySummary();
                    tempData = new byte[4];
                    for (i = 0; i < 4; i++)
                      tempData[i] = rawdata[i + 3]; 
                    activity.setStartTime(RunUtils.formatTimeGmt(
                          new Date(ByteBuffer.wrap(tempData)
                          .order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                    tempData = new byte[4];
                    for (i = 0; i < 4; i++)
                      tempData[i] = rawdata[i + 7]; 
                    activity.setDuration(
                        String.valueOf(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getInt()));
                    tempData = new byte[4];
                    for (i = 0; i < 4; i++)
                      tempData[i] = rawdata[i + 11]; 
                    activity.setDistance(
                        String.valueOf(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                    tempData = new byte[4];
                    for (i = 0; i < 2; i++)
                      tempData[i] = rawdata[i + 15]; 
                    activity.getDetails().setMaxAltitudeDiff(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getInt());
                    tempData = new byte[4];
                    for (i = 0; i < 2; i++)
                      tempData[i] = rawdata[i + 17]; 
                    activity.getDetails().setMinAltitudeDiff(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getInt());
                    tempData = new byte[4];
                    for (i = 0; i < 4; i++)
                      tempData[i] = rawdata[i + 19]; 
                    activity.setSpeed(
                        String.valueOf(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                    tempData = new byte[4];
                    for (i = 0; i < 4; i++)
                      tempData[i] = rawdata[i + 23]; 
                    activity.setCalories(
                        String.valueOf(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                    tempData = new byte[4];
                    for (i = 0; i < 2; i++)
                      tempData[i] = rawdata[i + 29]; 
                    activity.getDetails().setAvgStride(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getInt());
                    tempData = new byte[4];
                    for (i = 0; i < 2; i++)
                      tempData[i] = rawdata[i + 31]; 
                    activity.getDetails().setMaxStride(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getInt());
                    tempData = new byte[4];
                    for (i = 0; i < 1; i++)
                      tempData[i] = rawdata[i + 33]; 
                    activity.setAvgHeartbeats(
                        String.valueOf(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getInt()));
                    tempData = new byte[4];
                    for (i = 0; i < 1; i++)
                      tempData[i] = rawdata[i + 35]; 
                    activity.getDetails().setAerobicLevel(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getInt());
                    ((ActivityRecord)this.service.activities.get(this.service.activityIndex))
                      .getLaps().add(activity);
                    this.service.sendEndAck();
                  } 
                  break;
                } 
                // Any other lap sub-id fails the sync.
                this.service.onSyncFailed();
              } 
              break;
            // Track point count reply. It is logged first, and the early return ends handling when
            // the state is not GetTotalActivityNmeaRrcords.
            case 55:
              appendBackupFile(
                  RunUtils.buildLogFileName("GoWatch110i_", "", ((ActivityRecord)this.service.activities
                    .get(this.service.activityIndex)).getStartTime()), rawdata);
              if (this.service.syncState == RunSyncServiceFor110i.SyncState.GetTotalActivityNmeaRrcords) {
                // Exactly 7 bytes, with the count as a little-endian int at 3 to 6. The count is
                // stored on the current activity before point transfer starts.
                if (rawdata.length == 7) {
                  this.service.syncHandler.removeCallbacks(this.service.syncTimeoutTask);
                  tempData = new byte[4];
                  for (i = 0; i < tempData.length; i++)
                    tempData[i] = rawdata[i + 3]; 
                  ((ActivityRecord)this.service.activities.get(this.service.activityIndex)).setNmeaCount(
                      ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getInt());
                  this.service.syncNmeaData();
                } 
              } else {
                return;
              } 
              break;
            // Start-of-transfer reply. A status byte of 1 moves the session to fitness totals. Any
            // other status, or a message too short to hold the byte, which counts as 0, fails the
            // sync.
            case 57:
              if (this.service.syncState == RunSyncServiceFor110i.SyncState.StartActivityTransmission) {
                this.service.syncHandler.removeCallbacks(this.service.syncTimeoutTask);
                int status = rawdata.length > 2 ? (rawdata[2] & 0xFF) : 0;
                if (status == 1) {
                  this.service.syncState = RunSyncServiceFor110i.SyncState.GetTotalFitnessData;
                  this.service.requestTotalFitnessData();
                } else {
                  this.service.onSyncFailed();
                } 
              } 
              break;
            // Accepted in any state: cancels the timeout and stops scanning.
            case 59:
              this.service.syncHandler.removeCallbacks(this.service.syncTimeoutTask);
              this.service.stopScanning();
              break;
            // Track point reply. Logging to the activity backup is skipped while activityIndex is
            // 0.
            case 61:
              if (this.service.activityIndex > 0) {
                String logFileName = RunUtils.buildLogFileName("GoWatch110i_", "", 
                    ((ActivityRecord)this.service.activities.get(this.service.activityIndex))
                    .getStartTime());
                appendBackupFile(logFileName, rawdata);
              } 
              if (this.service.syncState != RunSyncServiceFor110i.SyncState.GetActivityNmeaData)
                return; 
              if (rawdata.length > 3) {
                int sid = rawdata[2] & 0xFF;
                // Point form with sub-id 12 or 245 to 249, exactly 36 bytes: ints at 3 and 7,
                // timestamp at 11, speed at 15, distance at 19, lap short at 23, compass short at
                // 25, heart rate at 27, flags at 28, heading at 29, a 3-byte duration at 30 and a
                // 3-byte sensor value at 33.
                if (sid == 12 || sid == 245 || sid == 246 || sid == 247 || sid == 248 || sid == 249) {
                  if (rawdata.length == 36) {
                    // Every accepted point cancels the pending retry and clears retryCount, so
                    // retries only build up across gaps with no valid points.
                    this.service.nmeaHandler.removeCallbacks(this.service.nmeaRetryTask);
                    this.service.retryCount = 0;
                    TrackPoint point = new TrackPoint();
                    byte[] x = new byte[4];
                    for (i = 0; i < x.length; i++)
                      x[i] = rawdata[i + 3]; 
                    byte[] y = new byte[4];
                    for (i = 0; i < y.length; i++)
                      y[i] = rawdata[i + 3 + 4]; 
                    byte[] timestamp = new byte[4];
                    for (i = 0; i < timestamp.length; i++)
                      timestamp[i] = rawdata[i + 3 + 4 + 4]; 
                    byte[] speed = new byte[4];
                    for (i = 0; i < speed.length; i++)
                      speed[i] = rawdata[i + 3 + 4 + 4 + 4]; 
                    byte[] accumulatedDistance = new byte[4];
                    for (i = 0; i < accumulatedDistance.length; i++)
                      accumulatedDistance[i] = rawdata[i + 3 + 4 + 4 + 4 + 4]; 
                    byte[] lap = new byte[2];
                    for (i = 0; i < lap.length; i++)
                      lap[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4]; 
                    byte[] compass = new byte[2];
                    for (i = 0; i < compass.length; i++)
                      compass[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 2]; 
                    byte heartbeats = rawdata[27];
                    // Flag byte: the top two bits hold the validity, the low six bits a further flag
                    String data2 = RunUtils.formatBinary8(
                        String.format("%02X", new Object[] { Byte.valueOf(rawdata[28]) }));
                    // The top two bits give flag1, from 0 to 3, and the low six bits give flag2,
                    // from 0 to 63. For example, "10000101" gives 2 and 5.
                    String tempFlag1 = "000000" + data2.substring(0, 2);
                    String tempFlag2 = "00" + data2.substring(2, 8);
                    int flag1 = Integer.parseInt(tempFlag1, 2);
                    int flag2 = Integer.parseInt(tempFlag2, 2);
                    byte heading = rawdata[29];
                    byte[] accumulatedDuration = new byte[4];
                    // Three bytes go into a four-byte little-endian buffer whose top byte stays
                    // zero, so duration and the sensor value are unsigned numbers from 0 to
                    // 16777215.
                    for (i = 0; i < accumulatedDuration.length - 1; i++)
                      accumulatedDuration[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 2 + 2 + 1 + 1 + 1]; 
                    byte[] gsensorX = new byte[4];
                    for (i = 0; i < gsensorX.length - 1; i++)
                      gsensorX[i] = rawdata[i + 3 + 4 + 4 + 4 + 4 + 4 + 2 + 2 + 1 + 1 + 1 + 
                        3]; 
                    point.setValid(flag1);
                    // X comes from the int at offset 7 and Y from the one at offset 3, each
                    // divided by one million. For example, 25123456 becomes 25.123456.
                    point.setX(ByteBuffer.wrap(y).order(ByteOrder.LITTLE_ENDIAN).getInt() / 1000000.0D);
                    point.setY(ByteBuffer.wrap(x).order(ByteOrder.LITTLE_ENDIAN).getInt() / 1000000.0D);
                    point.setType(200);
                    // The timestamp is stored as the raw int, not converted to milliseconds as the
                    // record times are.
                    point.setTimestamp(ByteBuffer.wrap(timestamp).order(ByteOrder.LITTLE_ENDIAN)
                        .getInt());
                    point.setSpeed(ByteBuffer.wrap(speed).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                    point.setElevation(0.0F);
                    point.setAccumulatedDistance(ByteBuffer.wrap(accumulatedDistance)
                        .order(ByteOrder.LITTLE_ENDIAN).getFloat());
                    point.setAccumulatedDuration(ByteBuffer.wrap(accumulatedDuration)
                        .order(ByteOrder.LITTLE_ENDIAN).getInt());
                    point.setHeartRate(heartbeats & 0xFF);
                    point.setGsensorX((float) ByteBuffer.wrap(gsensorX).order(ByteOrder.LITTLE_ENDIAN)
                        .getInt());
                    point.setGsensorY(0.0F);
                    point.setGsensorZ(0.0F);
                    point.setFlag(flag2);
                    // Only sub-id 12 takes the lap number from the packet. For sub-ids 245 to 249,
                    // the sub-id itself is stored as the lap.
                    if (sid == 12) {
                      point.setLap(ByteBuffer.wrap(lap).order(ByteOrder.LITTLE_ENDIAN).getShort());
                    } else {
                      point.setLap(sid);
                    } 
                    // Compass is a signed short in hundredths. For example, 3600 becomes 36.0 and
                    // -100 becomes -1.0.
                    point.setCompass((float)(
                        ByteBuffer.wrap(compass).order(ByteOrder.LITTLE_ENDIAN).getShort() / 100.0D));
                    point.setHeading((float) (heading & 0xFF));
                    ((ActivityRecord)this.service.activities.get(this.service.activityIndex))
                      .getTrack().getPoints().add(point);
                    // Progress reports the activity count, the 1-based current activity and three
                    // times the number of points collected so far.
                    this.service.callback.onSyncStatus("UpdateNmea", this.service.activities.size(), 
                        this.service.activityIndex + 1, 0, ((ActivityRecord)this.service.activities.get(this.service.activityIndex))
                        .getTrack().getPoints().size() * 3);
                    // The device is acknowledged once per five points: the counter runs from 1 to
                    // 5, then resets and sends an acknowledgement without arming the sync timeout.
                    this.service.nmeaOffset++;
                    if (this.service.nmeaOffset >= 5) {
                      this.service.nmeaOffset = 0;
                      this.service.sendEndAckNoTimeout();
                    } 
                    // The retry is re-armed one second after every point. It only fires when no
                    // valid point follows within that second, because each valid point cancels it
                    // first.
                    this.service.nmeaHandler.postDelayed(this.service.nmeaRetryTask, 1000L);
                    break;
                  } 
                  break;
                } 
                // Sub-id 7 ends the point stream. Any other sub-id fails the sync, and a known
                // sub-id with a wrong length is ignored.
                if (sid == 7) {
                  this.service.onNmeaComplete();
                  break;
                } 
                this.service.onSyncFailed();
              } 
              break;
            // Accepted only in the StopActivityTransmission state, where it completes the sync.
            case 63:
              if (this.service.syncState == RunSyncServiceFor110i.SyncState.StopActivityTransmission) {
                this.service.syncHandler.removeCallbacks(this.service.syncTimeoutTask);
                this.service.onSyncComplete();
              } 
              break;
            // Accepted only in the MarkRunActivity state, where it moves on to the next activity
            // to mark.
            case 66:
              if (this.service.syncState == RunSyncServiceFor110i.SyncState.MarkRunActivity) {
                this.service.syncHandler.removeCallbacks(this.service.syncTimeoutTask);
                this.service.markNextRunActivity();
              } 
              break;
            // deviceName is set to the local time of this reply and names the daily backup file.
            // Type 70 appends to the same name, so this reply must come before any daily records
            // are logged. The file is restarted even when the state check below then ignores the
            // message.
            case 68:
              this.service.deviceName = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
                .format(new Date());
              saveBackupFile(
                  RunUtils.buildLogFileName("GoWatch110i_", "Daily_Data_", this.service.deviceName), rawdata);
              if (this.service.syncState != RunSyncServiceFor110i.SyncState.GetTotalFitnessData)
                break; 
              // Exactly 7 bytes. The count is taken from bytes 3 to 5 with the fourth byte left
              // zero, so 0x0A 0x00 0x00 gives 10. Byte 6 is not read.
              if (rawdata.length == 7) {
                this.service.syncHandler.removeCallbacks(this.service.syncTimeoutTask);
                tempData = new byte[4];
                for (i = 0; i < tempData.length - 1; i++)
                  tempData[i] = rawdata[i + 3]; 
                this.service.fitnessRecordCount = ByteBuffer.wrap(tempData)
                  .order(ByteOrder.LITTLE_ENDIAN).getInt();
                // The state is switched and pendingCount cleared before the first record request,
                // so record replies are accepted from the first one.
                this.service.syncState = RunSyncServiceFor110i.SyncState.GetFitnessData;
                this.service.pendingCount = 0;
                this.service.requestFitnessData();
                this.service.callback.onSyncStatus("UpdateDailyData", this.service.fitnessRecordCount, 
                    0, 0, 0);
              } 
              break;
            case 70:
              appendBackupFile(
                  RunUtils.buildLogFileName("GoWatch110i_", "Daily_Data_", this.service.deviceName), rawdata);
              if (this.service.syncState != RunSyncServiceFor110i.SyncState.GetFitnessData)
                break; 
              // Any daily-record reply longer than 3 bytes cancels the one-second record retry,
              // whatever its sub-id.
              if (rawdata.length > 3) {
                this.service.lapHandler.removeCallbacks(this.service.lapRetryTask);
                int sid = rawdata[2] & 0xFF;
                // Sub-id 4 needs at least 14 bytes: steps at 4, distance at 6 and calories at 8 as
                // signed shorts from -32768 to 32767, then time in seconds at 10. Byte 3 is not
                // read.
                if (sid == 4 && rawdata.length >= 14) {
                  this.service.retryCount = 0;
                  this.service.pendingCount++;
                  ActivityRecord2 record = new ActivityRecord2();
                  tempData = new byte[2];
                  for (i = 0; i < tempData.length; i++)
                    tempData[i] = rawdata[i + 4]; 
                  record.setSteps(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getShort());
                  tempData = new byte[2];
                  for (i = 0; i < tempData.length; i++)
                    tempData[i] = rawdata[i + 4 + 2]; 
                  record.setDistance(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN)
                      .getShort());
                  tempData = new byte[2];
                  for (i = 0; i < tempData.length; i++)
                    tempData[i] = rawdata[i + 4 + 2 + 2]; 
                  record.setCalories(ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN)
                      .getShort());
                  tempData = new byte[4];
                  for (i = 0; i < tempData.length; i++)
                    tempData[i] = rawdata[i + 4 + 2 + 2 + 2]; 
                  record.setRecordTime(new Date(
                        ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L));
                  record.setSourceName("GoWatch110i");
                  this.service.fitnessRecords.add(record);
                  // Records are acknowledged in groups of five through lapOffset, which this
                  // branch shares only by name with the lap handlers above.
                  this.service.lapOffset++;
                  if (this.service.lapOffset >= 5) {
                    this.service.lapOffset = 0;
                    this.service.sendEndAckQuick();
                  } 
                  // The final partial group would never reach five, so it is acknowledged when the
                  // list size reaches the announced count. For example, with a count of 12,
                  // acknowledgements go out after records 5 and 10 from the counter and after
                  // record 12 from this check. With a count of 10 this check is skipped, because
                  // the counter already acknowledged record 10.
                  if (this.service.fitnessRecordCount % 5 != 0 && this.service.fitnessRecordCount == this.service.fitnessRecords
                    .size())
                    this.service.sendEndAckQuick(); 
                  // As with track points, the retry fires only if no further record arrives within
                  // one second.
                  this.service.lapHandler.postDelayed(this.service.lapRetryTask, 1000L);
                  this.service.callback.onSyncStatus("UpdateDailyData", this.service.fitnessRecordCount, this.service.pendingCount, 0, 0);
                  break;
                } 
                // Sub-id 3 fails the sync at once.
                if (sid == 3) {
                  this.service.onSyncFailed();
                  break;
                } 
                // Sub-id 7 ends a round. If the list holds the announced count, the session moves
                // on to activity records. Otherwise records are requested again while fitnessIndex
                // is at most 3, with fitnessIndex raised each time, and once it is above 3 the
                // sync fails.
                if (sid == 7) {
                  if (this.service.fitnessRecordCount == this.service.fitnessRecords
                    .size()) {
                    this.service.syncState = RunSyncServiceFor110i.SyncState.GetTotalActivityRecords;
                    this.service.requestTotalActivityRecords();
                  } else if (this.service.fitnessIndex <= 3) {
                    this.service.fitnessIndex++;
                    this.service.syncState = RunSyncServiceFor110i.SyncState.GetFitnessData;
                    this.service.pendingCount = 0;
                    this.service.requestFitnessData();
                  } else {
                    this.service.onSyncFailed();
                  } 
                  break;
                } 
                // A sub-id with no branch, or sub-id 4 shorter than 14 bytes, fails the sync.
                this.service.onSyncFailed();
              } 
              break;
            // Accepted in any state: cancels the timeout and starts checking the uploaded
            // activities.
            case 74:
              this.service.syncHandler.removeCallbacks(this.service.syncTimeoutTask);
              this.service.verifyUploadedActivities();
              break;
          } 
        } 
      } else if (this.service.retryCount == 0 && 
        this.service.syncState != RunSyncServiceFor110i.SyncState.ConnectionDevice && this.service.syncState != RunSyncServiceFor110i.SyncState.MarkRunActivity && 
        this.service.syncState != RunSyncServiceFor110i.SyncState.StopActivityTransmission && 
        this.service.syncState != RunSyncServiceFor110i.SyncState.End) {
        // Reached for any action other than the four handled above. It fails the sync only while
        // retryCount is 0 and the state is not ConnectionDevice, MarkRunActivity,
        // StopActivityTransmission or End.
        this.service.onSyncFailed();
      } 
    } 
  }
  
  /**
   * Starts a backup file afresh. It creates the backup folder if needed, deletes any file of that
   * name, creates an empty one and writes the data through appendBackupFile. It does nothing when
   * storagePath is null, and an IOException while creating the file is ignored.
   */
  private void saveBackupFile(String fileName, byte[] data) {
    if (this.service.storagePath != null) {
      File backupFolder = new File(String.valueOf(this.service.storagePath) + 
          File.separator + "backup");
      if (!backupFolder.exists())
        backupFolder.mkdirs(); 
      File backupFile = new File(String.valueOf(this.service.storagePath) + File.separator + 
          "backup" + File.separator + fileName);
      if (backupFile.exists())
        backupFile.delete(); 
      // If the delete did not succeed, the file still exists, so it is neither recreated nor
      // written, and its old contents stay.
      if (!backupFile.exists())
        try {
          backupFile.createNewFile();
          appendBackupFile(fileName, data);
        } catch (IOException iOException) {} 
    } 
  }
  
  /**
   * Adds bytes to the end of a file under storagePath/backup. It relies on saveBackupFile having
   * started that file, but opening in append mode also creates a missing file if the folder
   * exists. An IOException is printed and not passed on.
   */
  private void appendBackupFile(String fileName, byte[] data) {
    if (this.service.storagePath != null) {
      File backupFile = new File(String.valueOf(this.service.storagePath) + 
          File.separator + "backup" + File.separator + fileName);
      backupFile.exists();
      try {
        // The true flag opens the stream in append mode, so each message is written after the
        // earlier ones for the same activity or day.
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(backupFile, true));
        bos.write(data);
        bos.flush();
        bos.close();
      } catch (IOException e) {
        e.printStackTrace();
      } 
    } 
  }
}
