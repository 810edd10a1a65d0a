/*
 * Receives broadcasts from the watch's Bluetooth link, reassembles framed notification packets
 * into one response, and dispatches on the response's first byte to move the sync state machine
 * held by RunSyncServiceFor820i forward. Most handlers check service.syncState first, cancel the
 * pending command or NMEA timer, store what they parsed into service.activities at
 * service.activityIndex, and then call the service method that sends the next request. The service
 * and this receiver therefore take turns: one request, then the matching response. Every
 * multi-byte field is read little-endian, and times are seconds since the epoch. Raw responses for
 * an activity are also written to a per-activity file in a backup folder under the service's
 * storage path.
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
import java.util.Date;

import org.json.JSONObject;

import com.melridor.run.second.ble.sync.RunSyncServiceFor820i.SyncState;
import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.ui.data.ActivitySummary;
import com.melridor.run.second.ui.data.TrackPoint;
import com.melridor.run.second.ui.data.WorkoutRecord;
import com.melridor.run.second.util.ActivityTypeNames;
import com.melridor.run.second.util.RunUtils;

/**
 * Works only on state owned by the service it is built with. Packet-reassembly fields, timers, the
 * activity list and the current index all live on that service, so this receiver keeps no state of
 * its own beyond the reference.
 */
class Watch820iReceiver extends BroadcastReceiver {
	
	/**
	 * Shared sync context. Its fields are read and written directly, and its request methods are
	 * called to send the next command.
	 */
	private final RunSyncServiceFor820i service;

	/**
	 * Package-private, so the service creates the receiver and registers it for the watch's
	 * broadcast actions.
	 */
	Watch820iReceiver(RunSyncServiceFor820i service) {
		this.service = service; 
		
	}
	
    /**
     * Reassembles one framed response and routes it by command id. Nothing is parsed until the
     * final packet of a response has arrived.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    // A disconnect only increments the reconnect counter. Any reconnect decision is left to
	    // the service.
	    if(action.equals("ACTION_DISCONNECT_820I")) { 
	    	service.activityReconnects++;
	    }
	    else if(action.equals("ACTION_DATA_AVAILABLE_820i")) {
	    	// Each data broadcast carries one raw notification packet. Byte 0 is a frame header,
	    	// and the rest is payload.
	    	byte receiveRawData[] = intent.getByteArrayExtra("RECEIVE_RAWDATA");
	    	
	    	StringBuilder sb = new StringBuilder(receiveRawData.length);
			for (byte byteChar : receiveRawData) sb.append(String.format("%02X ", byteChar));
			
			// Set only by a single-packet frame or by an in-order last packet. Only then is the
			// accumulated buffer decoded below.
			boolean receiveComplete = false;
			//第一個Byte的高兩個bit最後一包需要特殊換算(bit3~bit7)
			String tmp = RunUtils.formatBinary8(String.format("%02X", receiveRawData[0]));
			// The header is split into bit characters. The first two give the frame kind (00
			// single, 01 first, 11 middle, 10 last), and characters 3 to 7 give a five-bit packet
			// index from 0 to 31. For header 0x45 (01000101), the kind is 01 and the index is
			// 00101, which is 5.
			String type = tmp.substring(0, 2);
			String packetNumber = tmp.substring(3, 8);		
			// A single-packet response replaces whatever a half-received multi-packet response had
			// collected.
			if(type.equals("00")) {
				//回應單包
				service.logBuffer =  new StringBuilder();
				
				for(int i = 1 ; i < receiveRawData.length; i++) {
					service.logBuffer.append(String.format("%02X ", receiveRawData[i]));
				}
				receiveComplete =  true;
			} else if(type.equals("01")) {
				// Opens a multi-packet response. The remembered index is what the next middle or
				// last packet must follow.
				service.hasPendingResponse = true;
				// Parses the five bit characters as base 2, so the result is always from 0 to 31.
				service.lastSummaryIndex = Integer.parseInt(packetNumber, 2);
				service.logBuffer =  new StringBuilder();
				for(int i = 1 ; i < receiveRawData.length; i++) {
					service.logBuffer.append(String.format("%02X ", receiveRawData[i]));
				}
			} else if(type.equals("11")) {
				// Middle packets are accepted only while a response is open. Without a preceding
				// first packet they are dropped.
				if(service.hasPendingResponse) {
					int packetNo =  Integer.parseInt(packetNumber, 2);
					// A packet whose index does not follow the last accepted one is skipped. The
					// buffer keeps its earlier bytes, and later packets are still compared against
					// the last accepted index.
					int subDiff =  packetNo - service.lastSummaryIndex;
					
					//前後封包index差1即表示連續
					if(subDiff == 1 || (service.lastSummaryIndex == 31 && packetNo == 0)) {
						// Advancing the index lets the next packet be checked against this one.
						// Because the index wraps from 31 to 0, the sequence 30, 31, 0, 1 is in
						// order.
						service.lastSummaryIndex = packetNo;
						
						for(int i = 1 ; i < receiveRawData.length; i++) {
							service.logBuffer.append(String.format("%02X ", receiveRawData[i]));
						}
					}	
				}
			} else if(type.equals("10")) {
				// The last packet follows the same continuity rule as middle packets. An
				// out-of-order last packet leaves the response open and incomplete.
				if(service.hasPendingResponse) {
					int packetNo =  Integer.parseInt(packetNumber, 2);
					int subDiff =  packetNo - service.lastSummaryIndex;
					//前後封包index差1即表示連續
					//32連續的話第一包會從0開始，改為特殊處理
					//reset mark
					if(subDiff == 1 || (service.lastSummaryIndex == 31 && packetNo == 0)) {
						service.lastSummaryIndex = packetNo;
						for(int i = 1 ; i < receiveRawData.length; i++) {
							service.logBuffer.append(String.format("%02X ", receiveRawData[i]));
						}
						// Completing and closing the response here means a further last-kind
						// packet is ignored until a new first packet arrives.
						receiveComplete =  true;
						service.hasPendingResponse = false;
					}	
				}
			}
			// The buffer holds the payload as hex pairs separated by spaces. It is turned back
			// into bytes before dispatch.
			if(receiveComplete) {
				
				// The spaces are removed so that BigInteger reads one continuous hex number.
				BigInteger bi = new BigInteger(service.logBuffer.toString().replace(" ", ""), 16);
				// BigInteger drops leading zero bytes and prepends 0x00 when the top bit is set.
				// Byte 0 is therefore the first payload byte only while that byte is from 0x01 to
				// 0x7F, and every command id handled below falls in that range.
				byte[] bytes =  bi.toByteArray();
				// The first payload byte is the command id of the response. Byte 2 is used as a
				// status or subtype byte by several cases below.
				int packetNo = bytes[0] & 0xFF;
				
				switch(packetNo) {
					// This response is accepted without any action and without touching a timer.
					case 0x02:
						break;
					// Firmware version reply, used only while the service waits for it. The
					// payload is byte 2 = status 0x01, byte 3 = string length n, followed by n
					// bytes of text.
					case 0x0E:							
						if(service.syncState == SyncState.GetDeviceFirmwareVersion) {	
							
							if(bytes.length > 3) {
								// The command timeout is cancelled as soon as any reply longer
								// than three bytes arrives. A shorter reply is ignored and leaves
								// the timeout armed.
								service.commandHandler.removeCallbacks(service.commandTimeoutTask);
								// Checks that the declared length fits. With bytes 0E xx 01 03 'a'
								// 'b' 'c', the length is 7 and 3 + 1 + 3 = 7, so the three
								// characters are copied.
								if(bytes[2] == (byte) 0x01 && bytes[3] >= 0 && bytes.length >= 3 + 1 + bytes[3]) {
									
									byte[] fwVerBytes = new byte[bytes[3]];
									for(int i = 0 ; i < fwVerBytes.length ; i++) {
										
										fwVerBytes[i] = bytes[3 + 1 + i];
									}
									try {
										String fwVersion =  new String(fwVerBytes, "UTF-8"); 
										DeviceInfo di = null;
										
										// Keeps the first stored device of this product line and
										// deletes every later one by MAC address. Only a single
										// record is left to receive the version.
										for(DeviceInfo d : RunUtils.deviceManager.getDeviceInfos()) {
											if(d.getProductLine().equals("GoWatch820i")) {
												if(di == null) {
													di = d;
												} else {
													RunUtils.deviceManager.deleteDeviceInfo(d.getMacAddress());
												}
											}
										}
										if(di != null) {
											// Merges the version into the device's existing JSON
											// details, so other keys in those details are
											// preserved.
											JSONObject deviceData = new JSONObject(di.getDetails());
											deviceData.put("firmwareVersion", fwVersion);
											di.setDetails(deviceData.toString());
											di.setLastSyncTime(new Date());
											RunUtils.deviceManager.saveDeviceInfo(di, di.getMacAddress());
										}
										
									} catch (Exception e) {
										// A parse, decode or storage failure fails the sync. The
										// finally block still runs afterwards.
										service.failSync();
									} finally {
										// restartSync runs after success and after failure alike,
										// but not when the status or length check fails.
										service.restartSync();
									}
									
								} else {
									// A bad status or a truncated string fails the sync without
									// restarting it.
									service.failSync();
								}
								
							}
						}
						break;
					// Connection acknowledgement. It clears the connection timer on
					// timeoutHandler, which is separate from the command timer, and then asks for
					// the cookie.
					case 0x13:
						if(service.syncState == SyncState.ConnectionDevice) {
							service.timeoutHandler.removeCallbacks(service.timeoutTask);							
							service.requestCookie();							
						}
						break;
					// Activity record list. Subtype 0x06 describes one activity, and subtype 0x07
					// is handled as the service's move to its next activity.
					case 0x31:
						if(service.syncState == SyncState.GetTotalActivityRecords) {

							if(bytes.length > 3) {
								int type1 = bytes[2] & 0xff;
								if(type1 == 0x06) {
									// A record must be exactly 9 bytes: id, one byte, subtype, a
									// 4-byte start time, the type id and the sport mode. Other
									// lengths are ignored and leave the timeout armed.
									if(bytes.length == 9) {
										service.commandHandler.removeCallbacks(service.commandTimeoutTask);
										byte[] startTimeBytes = new byte[4];
										for(int i = 0 ; i < startTimeBytes.length; i++) {
											
											startTimeBytes[i] = bytes[3 + i];
										}

										ActivityRecord record = new ActivityRecord();										
										// Multiplying by 1000L widens the int before the product.
										// For example, 1,600,000,000 seconds becomes
										// 1,600,000,000,000 ms, which would overflow an int.
										record.setStartTime(RunUtils.formatDateTimeGmt(new Date(ByteBuffer.wrap(startTimeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
										record.setTypeId(bytes[7]);
										// The sport mode is read as a signed byte and used
										// directly as an index into the name table.
										int sportMode = bytes[8];
										record.setTitle(ActivityTypeNames.NAMES[sportMode]);
										record.setOwnerGid(Integer.valueOf(RunUtils.getAccountGid(service)));												
										record.setSourceName("GoWatch820i");
										// The new activity is appended, and later responses find
										// it through service.activityIndex.
										service.activities.add(record);
										// The backup name comes from the record's start time. The
										// later cases rebuild the same name from the current
										// activity to append to this file.
										String backupLogName = RunUtils.buildLogFileName("GoWatch820i_", "", record.getStartTime());										
										// Starts a fresh backup file for this activity, replacing
										// any file of the same name.
										saveBackup(backupLogName, bytes);
										service.requestStopNmea();								
									}	

								} else if(type1 == 0x07) {
									service.commandHandler.removeCallbacks(service.commandTimeoutTask);
									// The record list has no further entries to describe, and the
									// service decides what to request next.
									service.requestNextActivity();
								}
							}
						}
						break;
					case 0x33:
						
						// Every 0x33 response is appended to the current activity's backup before
						// the state check, including responses that are then ignored.
						String backupLogName33 = RunUtils.buildLogFileName("GoWatch820i_", "", service.activities.get(service.activityIndex).getStartTime());								
						appendBackup(backupLogName33, bytes);
						if(service.syncState == SyncState.GetActivitySummary) {

							if(bytes.length > 3) {
								int type1 = bytes[2] & 0xff;
								// Summary layout, 37 bytes: start time at 3, total time at 7,
								// distance float at 11, avg speed int at 23, max speed float at
								// 27, duration int at 31 and heart rate at 35. Bytes 15 to 22 are
								// not read.
								if(type1 == 0x08) {
									if(bytes.length == 37) {
										service.commandHandler.removeCallbacks(service.commandTimeoutTask);
										
										WorkoutRecord workoutSummary = new WorkoutRecord();
										
										byte[] startTimeBytes = new byte[4];
										for(int i = 0 ; i < startTimeBytes.length; i++) {										
											startTimeBytes[i] = bytes[3 + i];
										}
										workoutSummary.setStartTime(RunUtils.formatDateTimeGmt(new Date(ByteBuffer.wrap(startTimeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
										
										byte[] workoutTimeBytes = new byte[4];
										for(int i = 0 ; i < workoutTimeBytes.length; i++) {										
											workoutTimeBytes[i] = bytes[3 + 4 + i];
										}
										workoutSummary.setTotalTime(ByteBuffer.wrap(workoutTimeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
										
										
										byte[] workoutKmBytes = new byte[4];
										for(int i = 0 ; i < workoutKmBytes.length; i++) {										
											workoutKmBytes[i] = bytes[3 + 4 + 4 + i];
										}
										float workoutKm = ByteBuffer.wrap(workoutKmBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();									
										workoutSummary.setDistance(workoutKm);											
															
										byte[] workoutAvgSpeedBytes = new byte[4];
										for(int i = 0 ; i < workoutAvgSpeedBytes.length; i++) {										
											// The offset 3 + 20 = 23 skips two 4-byte fields after
											// distance.
											workoutAvgSpeedBytes[i] = bytes[3 + 4 + 4 + 4 + 4 + 4 + i];
										}
										int workoutAvgSpeed = ByteBuffer.wrap(workoutAvgSpeedBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();									
										// Here avg speed is an integer field widened to float. The
										// 0x09 and 0x10 layouts read it as a float at offset 15
										// instead.
										workoutSummary.setAvgSpeed((float) workoutAvgSpeed);
										
										byte[] workoutMaxSpeedBytes = new byte[4];
										for(int i = 0 ; i < workoutMaxSpeedBytes.length; i++) {										
											workoutMaxSpeedBytes[i] = bytes[3 + 4 + 4 + 4 + 4 + 4 + 4 + i];
										}
										float workoutMaxSpeed = ByteBuffer.wrap(workoutMaxSpeedBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();									
										// The fractional part is dropped, so a max speed of 12.9
										// is stored as 12.
										workoutSummary.setMaxSpeed((int)workoutMaxSpeed);

										byte[] durationBytes = new byte[4];
										for(int i = 0 ; i < durationBytes.length; i++) {										
											durationBytes[i] = bytes[3 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + i];
										}
										int duration = ByteBuffer.wrap(durationBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();									
										workoutSummary.setDuration(duration);	

										// Masked to 0 to 255, so a byte of 0xB4 gives 180 and not
										// -76.
										int heartRate = bytes[35]&0xff;
										workoutSummary.setAvgHeartbeats((float) heartRate);
										service.activities.get(service.activityIndex).setStats(workoutSummary);

										// After the summary is stored, the service moves on to
										// requesting laps.
										service.requestActivityLaps();

									
									}
								} else if(type1 == 0x09) {

									// A 140-byte layout. The 19-byte header (start time, total
									// time, distance, avg speed) is followed by two rounds, each a
									// 35-byte summary block, a start time and a duration, and then
									// a final 35-byte block. That is 19 + 43 + 43 + 35 = 140.
									if(bytes.length == 140) {
										service.commandHandler.removeCallbacks(service.commandTimeoutTask);
										
										WorkoutRecord workoutSummary = new WorkoutRecord();
										
										byte[] startTimeBytes = new byte[4];
										for(int i = 0 ; i < startTimeBytes.length; i++) {										
											startTimeBytes[i] = bytes[3 + i];
										}
										workoutSummary.setStartTime(RunUtils.formatDateTimeGmt(new Date(ByteBuffer.wrap(startTimeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
										
										byte[] workoutTimeBytes = new byte[4];
										for(int i = 0 ; i < workoutTimeBytes.length; i++) {										
											workoutTimeBytes[i] = bytes[3 + 4 + i];
										}
										workoutSummary.setTotalTime(ByteBuffer.wrap(workoutTimeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
										
										
										byte[] workoutKmBytes = new byte[4];
										for(int i = 0 ; i < workoutKmBytes.length; i++) {										
											workoutKmBytes[i] = bytes[3 + 4 + 4 + i];
										}
										float workoutKm = ByteBuffer.wrap(workoutKmBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();									
										workoutSummary.setDistance(workoutKm);											
															
										byte[] workoutAvgSpeedBytes = new byte[4];
										for(int i = 0 ; i < workoutAvgSpeedBytes.length; i++) {										
											workoutAvgSpeedBytes[i] = bytes[3 + 4 + 4 + 4 + i];
										}
										float workoutAvgSpeed = ByteBuffer.wrap(workoutAvgSpeedBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();									
										
										workoutSummary.setAvgSpeed(workoutAvgSpeed);
										
										service.activities.get(service.activityIndex).setStats(workoutSummary);
										
										// mi is the running offset and starts just past the
										// header, at 19.
										int mi = 3 + 4 + 4 + 4 + 4;
										//mi 之後兩次結構相同，每次35
										
										byte[] goldenExpertBytes = new byte[35];
										for(int i = 0 ; i < goldenExpertBytes.length; i++) {	
											goldenExpertBytes[i] = bytes[mi + i];
										}
										// The 35-byte block is decoded by the service. This
										// receiver only slices it out at bytes 19 to 53.
										ActivitySummary goldenWorkout = service.parseActivitySummary(goldenExpertBytes);
										
										byte[] goldenStartTimeBytes = new byte[4];
										for(int i = 0 ; i < goldenStartTimeBytes.length; i++) {										
											goldenStartTimeBytes[i] = bytes[mi + 35 + i];
										}
										
										byte[] goldenDurationBytes = new byte[4];
										for(int i = 0 ; i < goldenDurationBytes.length; i++) {										
											goldenDurationBytes[i] = bytes[mi + 35 + 4 + i];
										}
										
										ActivitySummary gs = new ActivitySummary();
										// String.valueOf on the int 0xf3 yields the decimal text
										// "243". The 0xf4 entry below yields "244".
										gs.setSubType(String.valueOf(0xf3));
										gs.setStartTime(RunUtils.formatTimeGmt(new Date(ByteBuffer.wrap(goldenStartTimeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
										// The duration field of this round is stored in the steps
										// slot of its marker entry.
										gs.setSteps(String.valueOf(ByteBuffer.wrap(goldenDurationBytes).order(ByteOrder.LITTLE_ENDIAN).getInt()));
										gs.setAvgHeartbeats("0");
										
										// The offset advances past the block and its two 4-byte
										// fields, to 19 + 43 = 62.
										mi = mi + 35 + 4 + 4;
										//mi 之後兩次結構相同，每次35										
										byte[] expertBytes = new byte[35];
										for(int i = 0 ; i < expertBytes.length; i++) {
											expertBytes[i] = bytes[mi + i];
										}
										ActivitySummary expertWorkout = service.parseActivitySummary(expertBytes);

										byte[] expertStartTimeBytes = new byte[4];
										for(int i = 0 ; i < expertStartTimeBytes.length; i++) {										
											expertStartTimeBytes[i] = bytes[mi + 35 + i];
										}
										byte[] expertDurationBytes = new byte[4];
										for(int i = 0 ; i < expertDurationBytes.length; i++) {										
											expertDurationBytes[i] = bytes[mi + 35 + 4 + i];
										}										
										ActivitySummary gst = new ActivitySummary();
										gst.setSubType(String.valueOf(0xf4));
										gst.setStartTime(RunUtils.formatTimeGmt(new Date(ByteBuffer.wrap(expertStartTimeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
										gst.setSteps(String.valueOf(ByteBuffer.wrap(expertDurationBytes).order(ByteOrder.LITTLE_ENDIAN).getInt()));
										gst.setAvgHeartbeats("0");
										// After the second round the offset is 105, and the last
										// 35-byte block spans bytes 105 to 139.
										mi = mi + 35 + 4 + 4;
										
										
										byte[] userBytes = new byte[35];
										for(int i = 0 ; i < userBytes.length; i++) {
											
											userBytes[i] = bytes[mi + i];						
										}
										ActivitySummary userWorkout = service.parseActivitySummary(userBytes);
										// The laps are appended in a fixed order: first block, its
										// 243 marker, second block, its 244 marker, then the final
										// block.
										service.activities.get(service.activityIndex).getLaps().add(goldenWorkout);
										service.activities.get(service.activityIndex).getLaps().add(gs);
										service.activities.get(service.activityIndex).getLaps().add(expertWorkout);
										service.activities.get(service.activityIndex).getLaps().add(gst);
										service.activities.get(service.activityIndex).getLaps().add(userWorkout);
										service.requestActivityLaps();

									}
								}
								else if(type1 == 0x0F) {
									// This 39-byte form is the 0x08 layout with two extra trailing
									// bytes. Byte 36 is not read.
									if(bytes.length == 39) {
										service.commandHandler.removeCallbacks(service.commandTimeoutTask);
																				
										WorkoutRecord workoutSummary = new WorkoutRecord();
										byte[] startTimeBytes = new byte[4];
										for(int i = 0 ; i < startTimeBytes.length; i++) {										
											startTimeBytes[i] = bytes[3 + i];
										}
										workoutSummary.setStartTime(RunUtils.formatDateTimeGmt(new Date(ByteBuffer.wrap(startTimeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
																				
										byte[] workoutTimeBytes = new byte[4];
										for(int i = 0 ; i < workoutTimeBytes.length; i++) {										
											workoutTimeBytes[i] = bytes[3 + 4 + i];
										}
										workoutSummary.setTotalTime(ByteBuffer.wrap(workoutTimeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
										
										
										byte[] workoutKmBytes = new byte[4];
										for(int i = 0 ; i < workoutKmBytes.length; i++) {										
											workoutKmBytes[i] = bytes[3 + 4 + 4 + i];
										}
										float workoutKm = ByteBuffer.wrap(workoutKmBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();									
										workoutSummary.setDistance(workoutKm);											
															
										byte[] workoutAvgSpeedBytes = new byte[4];
										for(int i = 0 ; i < workoutAvgSpeedBytes.length; i++) {										
											workoutAvgSpeedBytes[i] = bytes[3 + 4 + 4 + 4 + 4 + 4 + i];
										}
										int workoutAvgSpeed = ByteBuffer.wrap(workoutAvgSpeedBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();									
										workoutSummary.setAvgSpeed((float) workoutAvgSpeed);
										
										byte[] workoutMaxSpeedBytes = new byte[4];
										for(int i = 0 ; i < workoutMaxSpeedBytes.length; i++) {										
											workoutMaxSpeedBytes[i] = bytes[3 + 4 + 4 + 4 + 4 + 4 + 4 + i];
										}
										float workoutMaxSpeed =  ByteBuffer.wrap(workoutMaxSpeedBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();									
										workoutSummary.setMaxSpeed((int)workoutMaxSpeed);
										
										byte[] durationBytes = new byte[4];
										for(int i = 0 ; i < durationBytes.length; i++) {										
											durationBytes[i] = bytes[3 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + i];
										}
										int duration =  ByteBuffer.wrap(durationBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();									
										workoutSummary.setDuration(duration);	
										int heartRate = bytes[35]&0xff;
										workoutSummary.setAvgHeartbeats((float) heartRate);				
										
										// Status and intensity are masked to unsigned values from
										// 0 to 255.
										int status = bytes[37]&0xff;
										workoutSummary.setStatus(status);
										
										int intensity = bytes[38]&0xff;
										workoutSummary.setIntensity(intensity);
										service.activities.get(service.activityIndex).setStats(workoutSummary);
									
										service.requestActivityLaps();
									}
									
								}
								else if(type1 == 0x10) {
									// The same shape as 0x09, but the blocks are 37 bytes and are
									// decoded as laps. The length is 19 + 45 + 45 + 37 = 146.
									if(bytes.length == 146) {

										service.commandHandler.removeCallbacks(service.commandTimeoutTask);
										
										WorkoutRecord workoutSummary = new WorkoutRecord();
										byte[] startTimeBytes = new byte[4];
										for(int i = 0 ; i < startTimeBytes.length; i++) {										
											startTimeBytes[i] = bytes[3 + i];
										}
										workoutSummary.setStartTime(RunUtils.formatDateTimeGmt(new Date(ByteBuffer.wrap(startTimeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
										
										byte[] workoutTimeBytes = new byte[4];
										for(int i = 0 ; i < workoutTimeBytes.length; i++) {										
											workoutTimeBytes[i] = bytes[3 + 4 + i];
										}
										workoutSummary.setTotalTime(ByteBuffer.wrap(workoutTimeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
										
										
										byte[] workoutKmBytes = new byte[4];
										for(int i = 0 ; i < workoutKmBytes.length; i++) {										
											workoutKmBytes[i] = bytes[3 + 4 + 4 + i];
										}
										float workoutKm = ByteBuffer.wrap(workoutKmBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();									
										workoutSummary.setDistance(workoutKm);											
															
										byte[] workoutAvgSpeedBytes = new byte[4];
										for(int i = 0 ; i < workoutAvgSpeedBytes.length; i++) {										
											workoutAvgSpeedBytes[i] = bytes[3 + 4 + 4 + 4 +i];
										}
										float workoutAvgSpeed = ByteBuffer.wrap(workoutAvgSpeedBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();									
										
										workoutSummary.setAvgSpeed(workoutAvgSpeed);
										
										service.activities.get(service.activityIndex).setStats(workoutSummary);
										
										int mi = 3 + 4 + 4 + 4 + 4;
										
										byte[] goldenExpertBytes = new byte[37];
										for(int i = 0 ; i < goldenExpertBytes.length; i++) {	
											goldenExpertBytes[i] = bytes[mi + i];
										}
										// The blocks are handed to the lap parser, not the summary
										// parser used for 35-byte blocks.
										ActivitySummary goldenWorkout = service.parseActivityLap(goldenExpertBytes);
										
										byte[] goldenStartTimeBytes = new byte[4];
										for(int i = 0 ; i < goldenStartTimeBytes.length; i++) {										
											goldenStartTimeBytes[i] = bytes[mi + 37 + i];
										}
										
										byte[] goldenDurationBytes = new byte[4];
										for(int i = 0 ; i < goldenDurationBytes.length; i++) {										
											goldenDurationBytes[i] = bytes[mi + 37 + 4 + i];
										}
										
										ActivitySummary gs = new ActivitySummary();
										gs.setSubType(String.valueOf(0xf3));
										gs.setStartTime(RunUtils.formatTimeGmt(new Date(ByteBuffer.wrap(goldenStartTimeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
										gs.setSteps(String.valueOf(ByteBuffer.wrap(goldenDurationBytes).order(ByteOrder.LITTLE_ENDIAN).getInt()));
										gs.setAvgHeartbeats("0");
										
										// The offset is now 19 + 45 = 64, so the second block
										// spans bytes 64 to 100.
										mi = mi + 37 + 4 + 4;
										
										byte[] expertBytes = new byte[37];
										for(int i = 0 ; i < expertBytes.length; i++) {
											expertBytes[i] = bytes[mi + i];
										}
										ActivitySummary expertWorkout = service.parseActivityLap(expertBytes);

										byte[] expertStartTimeBytes = new byte[4];
										for(int i = 0 ; i < expertStartTimeBytes.length; i++) {										
											expertStartTimeBytes[i] = bytes[mi + 37 + i];
										}
										byte[] expertDurationBytes = new byte[4];
										for(int i = 0 ; i < expertDurationBytes.length; i++) {										
											expertDurationBytes[i] = bytes[mi + 37 + 4 + i];
										}										
										ActivitySummary gst = new ActivitySummary();
										gst.setSubType(String.valueOf(0xf4));
										gst.setStartTime(RunUtils.formatTimeGmt(new Date(ByteBuffer.wrap(expertStartTimeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
										gst.setSteps(String.valueOf(ByteBuffer.wrap(expertDurationBytes).order(ByteOrder.LITTLE_ENDIAN).getInt()));
										gst.setAvgHeartbeats("0");
										// The offset is now 109, so the final 37-byte block spans
										// bytes 109 to 145.
										mi = mi + 37 + 4 + 4;
										
										
										byte[] userBytes = new byte[37];
										for(int i = 0 ; i < userBytes.length; i++) {
											
											userBytes[i] = bytes[mi + i];						
										}
										ActivitySummary userWorkout = service.parseActivityLap(userBytes);
										service.activities.get(service.activityIndex).getLaps().add(goldenWorkout);
										service.activities.get(service.activityIndex).getLaps().add(gs);
										service.activities.get(service.activityIndex).getLaps().add(expertWorkout);
										service.activities.get(service.activityIndex).getLaps().add(gst);
										service.activities.get(service.activityIndex).getLaps().add(userWorkout);
										service.requestActivityLaps();
										
									}
								}										
								else {
									// Any other summary subtype fails the sync. A known subtype
									// with the wrong length is ignored instead.
									service.failSync();
								}
							}
						}
						break;
					case 0x35:
						// Every lap response is appended to the current activity's backup,
						// whatever the current state is.
						String backupLogName35 = RunUtils.buildLogFileName("GoWatch820i_", "", service.activities.get(service.activityIndex).getStartTime());
						appendBackup(backupLogName35, bytes);
						if(service.syncState == SyncState.GetActivityLap) {

							if(bytes.length > 3) {
								int type2 = bytes[2] & 0xff;
								
								// A 37-byte lap: start time at 3, steps at 7, duration float at
								// 11, avg speed float at 15 and max speed float at 27. Heart rate
								// is at byte 35.
								if(type2 == 0x0A || type2 == 0xF0 || type2 == 0xF1 || type2 == 0xF2 ||type2 == 0xF3 || type2 == 0xF4) {
									if(bytes.length == 37) {
									service.commandHandler.removeCallbacks(service.commandTimeoutTask);
									ActivitySummary summary = new ActivitySummary();
									// Subtype 0x0A is a plain lap with no subtype. Values 0xF0 to
									// 0xF4 are stored as the decimal strings "240" to "244".
									if(type2 != 0x0A) { summary.setSubType(String.valueOf(type2)); }
									byte[] startTimeBytes = new byte[4];
									for(int i = 0 ; i < startTimeBytes.length; i++) {										
										startTimeBytes[i] = bytes[3 + i];
									}
									// Lap times go through formatTimeGmt, while activity start
									// times use formatDateTimeGmt.
									summary.setStartTime(RunUtils.formatTimeGmt(new Date(ByteBuffer.wrap(startTimeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
									
									byte[] stepsBytes = new byte[4];
									for(int i = 0 ; i < stepsBytes.length; i++) {										
										stepsBytes[i] = bytes[3 + 4 + i];
									}
									int steps = ByteBuffer.wrap(stepsBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();								
									summary.setSteps(String.valueOf(steps));
									
									byte[] durationBytes = new byte[4];
									for(int i = 0 ; i < durationBytes.length; i++) {										
										durationBytes[i] = bytes[3 + 4 + 4 + i];
									}
									float duration = ByteBuffer.wrap(durationBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();	
									summary.setDuration(String.valueOf(duration));
									
									byte[] avgSpeedBytes = new byte[4];
									for(int i = 0 ; i < avgSpeedBytes.length; i++) {										
										avgSpeedBytes[i] = bytes[3 + 4 + 4 + 4 + i];
									}
									float avgSpeed = ByteBuffer.wrap(avgSpeedBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();	
									summary.setSpeed(String.valueOf(avgSpeed));
									
									byte[] markSpeedBytes = new byte[4];
									for(int i = 0 ; i < markSpeedBytes.length; i++) {										
										// The offset 3 + 24 = 27 skips three 4-byte fields after
										// avg speed.
										markSpeedBytes[i] = bytes[3 + 4 + 4 + 4 + 4 + 4 + 4 + i];
									}
									float markSpeed = ByteBuffer.wrap(markSpeedBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();	
									// Math.ceil returns a double, so 12.3 is stored as the text
									// "13.0".
									summary.setMaxSpeed(String.valueOf(Math.ceil(markSpeed)));
									
									int heartRate = bytes[35]&0xff;
									summary.setAvgHeartbeats(String.valueOf(heartRate));
									
									service.activities.get(service.activityIndex).getLaps().add(summary);
									// After each lap is stored, requestStopNmea is called again,
									// leaving the service to ask for the next lap.
									service.requestStopNmea();
									}
								

								} else {
									// These longer 39-byte laps map onto the short subtypes. 0x13
									// gets no subtype, and 0x14 to 0x18 become 0xF0 to 0xF4 (0x16
									// becomes 0xF2, for example).
									if(type2 == 0x13 || type2 == 0x14 || type2 == 0x15 || type2 == 0x16 ||type2 == 0x17 || type2 == 0x18) {
										if(bytes.length == 39) {
										service.commandHandler.removeCallbacks(service.commandTimeoutTask);
										ActivitySummary summary = new ActivitySummary();
										switch(type2) {
											case 0x13:
												break;
											case 0x14:
												summary.setSubType(String.valueOf(0xF0));
												break;
											case 0x15:
												summary.setSubType(String.valueOf(0xF1));
												break;
											case 0x16:
												summary.setSubType(String.valueOf(0xF2));
												break;
											case 0x17:
												summary.setSubType(String.valueOf(0xF3));
												break;
											case 0x18:
												summary.setSubType(String.valueOf(0xF4));
												break;
										}
										byte[] startTimeBytes = new byte[4];
										for(int i = 0 ; i < startTimeBytes.length; i++) {										
											startTimeBytes[i] = bytes[3 + i];
										}
										summary.setStartTime(RunUtils.formatTimeGmt(new Date(ByteBuffer.wrap(startTimeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
										
										byte[] stepsBytes = new byte[4];
										for(int i = 0 ; i < stepsBytes.length; i++) {										
											stepsBytes[i] = bytes[3 + 4 + i];
										}
										int steps = ByteBuffer.wrap(stepsBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();								
										summary.setSteps(String.valueOf(steps));
										
										byte[] durationBytes = new byte[4];
										for(int i = 0 ; i < durationBytes.length; i++) {										
											durationBytes[i] = bytes[3 + 4 + 4 + i];
										}
										float duration = ByteBuffer.wrap(durationBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();	
										summary.setDuration(String.valueOf(duration));
										
										byte[] avgSpeedBytes = new byte[4];
										for(int i = 0 ; i < avgSpeedBytes.length; i++) {										
											avgSpeedBytes[i] = bytes[3 + 4 + 4 + 4 + i];
										}
										float avgSpeed = ByteBuffer.wrap(avgSpeedBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();	
										summary.setSpeed(String.valueOf(avgSpeed));
										
										byte[] markSpeedBytes = new byte[4];
										for(int i = 0 ; i < markSpeedBytes.length; i++) {										
											markSpeedBytes[i] = bytes[3 + 4 + 4 + 4 + 4 + 4 + 4 + i];
										}
										float markSpeed = ByteBuffer.wrap(markSpeedBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();	
										summary.setMaxSpeed(String.valueOf(Math.ceil(markSpeed)));
										
										int heartRate = bytes[35]&0xff;
										summary.setAvgHeartbeats(String.valueOf(heartRate));
										
										// Status and intensity are read as signed bytes here. A
										// byte of 0xFF is therefore stored as "-1", unlike the
										// masked 0x0F summary fields.
										int status = bytes[37];
										summary.setStatus(String.valueOf(status));
										
										int intensity = bytes[38];
										summary.setIntensity(String.valueOf(intensity));
										
										service.activities.get(service.activityIndex).getLaps().add(summary);
										service.requestStopNmea();
										}
									} else if(type2 == 0x07) {
		
										service.commandHandler.removeCallbacks(service.commandTimeoutTask);
										// The lap list has no more laps to send, so the service
										// asks how many track records the activity has.
										service.requestNmeaRecordCount();
									} else {
										// Any other lap subtype fails the sync. A known subtype
										// with the wrong length is silently ignored.
										service.failSync();
									}
								}
	
								
							}
						}
						break;
					case 0x37:
						String backupLogName37 = RunUtils.buildLogFileName("GoWatch820i_", "", service.activities.get(service.activityIndex).getStartTime());
						appendBackup(backupLogName37, bytes);
						
						if(service.syncState == SyncState.GetTotalActivityNmeaRrcords) {

							// Expects 7 bytes: id, one byte, status and a 4-byte record count.
							if(bytes.length == 7) {
								service.commandHandler.removeCallbacks(service.commandTimeoutTask);
								
								byte[] nmeaRecords = new byte[4];
								for(int i = 0 ; i < nmeaRecords.length; i++) {										
									nmeaRecords[i] = bytes[3 + i];
								}
								// The count is stored on the current activity before track data is
								// requested.
								int nmeaRecordCount = ByteBuffer.wrap(nmeaRecords).order(ByteOrder.LITTLE_ENDIAN).getInt();
								
								service.activities.get(service.activityIndex).setNmeaCount(nmeaRecordCount);
								service.requestNmeaData();
								
							}
						}
						break;
					// Acknowledgement of the transfer start. Status 0x01 moves the state on before
					// the first activity records are requested.
					case 0x39:
						if(service.syncState == SyncState.StartActivityTransmission) {
							service.commandHandler.removeCallbacks(service.commandTimeoutTask);
							if(bytes[2] == (byte) 0x01) {
								service.syncState = SyncState.GetTotalActivityRecords;
								service.requestActivityRecords();
							} else {
								service.failSync();
							}
						}
						break;
					// This handler runs in any sync state and always cancels the command timeout.
					case 0x3B:
						service.commandHandler.removeCallbacks(service.commandTimeoutTask);
						service.fetchCloudData();
						break;
					case 0x3D:
						// Track packets for the activity at index 0 are not appended to a backup.
						// Later activities' packets are appended.
						if(service.activityIndex > 0) {
							String backupLogName61 = RunUtils.buildLogFileName("GoWatch820i_", "", service.activities.get(service.activityIndex).getStartTime());
							appendBackup(backupLogName61, bytes);
						}
						if(service.syncState == SyncState.GetActivityNmeaData) {
							if(bytes.length > 3) {
								int type3 = bytes[2] & 0xff;
	
								// Track points come as subtype 0x0C or as 0xF5 to 0xF9. The
								// F-subtypes are stored as the point's lap value.
								if(type3 == 0x0C || type3 == 0xF5 || type3 == 0xF6 || type3 == 0xF7 || type3 == 0xF8 || type3 == 0xF9) {
									// A 36-byte layout: lat 3, lon 7, time 11, distance 15,
									// elevation 19, speed 23, lap 25, heart rate 27, intensity 28,
									// heading 29, climb 30 (3 bytes) and steps 33 (3 bytes).
									if(bytes.length == 36) {
										// A valid point clears the NMEA watchdog and the retry
										// counter, and the watchdog is re-armed at the end of this
										// branch.
										service.nmeaHandler.removeCallbacks(service.nmeaTask);
										service.syncRetryCount = 0;
										
										TrackPoint point = new TrackPoint();
										
										byte[] latBytes = new byte[4];
										for(int i = 0 ; i < latBytes.length; i++) {
											
											latBytes[i] = bytes[3 + i];
										}
										
										byte[] lonBytes = new byte[4];
										for(int i = 0 ; i < lonBytes.length; i++) {
											
											lonBytes[i] = bytes[3 + 4 + i];
										}
										
										byte[] timeBytes = new byte[4];
										for(int i = 0 ; i < timeBytes.length; i++) {
											
											timeBytes[i] = bytes[3 + 4 + 4 + i];
										}
										
										byte[] distanceBytes = new byte[4];
										for(int i = 0 ; i < distanceBytes.length; i++) {
											
											distanceBytes[i] = bytes[3 + 4 + 4 + 4 + i];
										}
										
										byte[] elevationBytes = new byte[4];
										for(int i = 0 ; i < elevationBytes.length; i++) {
											
											elevationBytes[i] = bytes[3 + 4 + 4 + 4 + 4 + i];
										}
										
										byte[] speedBytes = new byte[2];
										for(int i = 0 ; i < speedBytes.length; i++) {
											
											speedBytes[i] = bytes[3 + 4 + 4 + 4 + 4 + 4 + i];
										}	
										
										byte[] heightBytes = new byte[2];
										for(int i = 0 ; i < heightBytes.length; i++) {
											
											heightBytes[i] = bytes[3 + 4 + 4 + 4 + 4 + 4 + 2 + i];
										}
										
										int heartRate = bytes[27];
										
										byte intensity = bytes[28];										
										// The intensity byte carries two values. The top two bits
										// give the level and the low six bits give the amount. For
										// 0xC5 (11000101), the level is 3 and the amount is 5.
										String intensityString = RunUtils.formatBinary8(String.format("%02X", intensity));										
										String intensityStringFull = "000000" + intensityString.substring(0, 2);
										String intensityStringPartial = "00" + intensityString.substring(2, 8);
										
										int intensityFull = Integer.parseInt(intensityStringFull, 2);										
										int intensityPartial = Integer.parseInt(intensityStringPartial, 2);
										
										int direction = bytes[29];
										
										// 3 bytes, little endian, padded to 4
										byte[] cumulativeElevationBytes = new byte[4];
										// The loop fills only the first three bytes. The high byte
										// stays 0, so the little-endian int ranges from 0 to
										// 16,777,215.
										for(int i = 0 ; i < cumulativeElevationBytes.length -1; i++) {
											
											cumulativeElevationBytes[i] = bytes[3 + 4 + 4 + 4 + 4 + 4 + 2 + 2 + 1 + 1 + 1 + i];
										}
										
										byte[] stepDataBytes = new byte[4];
										for(int i = 0 ; i < stepDataBytes.length -1; i++) {
											
											// Steps are 3 bytes at offset 33, padded in the same
											// way, so the read ends exactly at the 36th byte.
											stepDataBytes[i] = bytes[3 + 4 + 4 + 4 + 4 + 4 + 2 + 2 + 1 + 1 + 1 + 3 + i];
										}	
										point.setIntensityLevel(intensityFull);
										// Coordinates are stored as millionths of a degree. A raw
										// longitude of 121500000 becomes X = 121.5, and latitude
										// goes to Y.
										point.setX(ByteBuffer.wrap(lonBytes).order(ByteOrder.LITTLE_ENDIAN).getInt() / 1e6);
										point.setY(ByteBuffer.wrap(latBytes).order(ByteOrder.LITTLE_ENDIAN).getInt() / 1e6);
										point.setType(200);
										point.setTimestamp(ByteBuffer.wrap(timeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
										point.setAccumulatedDistance(ByteBuffer.wrap(distanceBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
										point.setElevation(0.0f);
										point.setElevation(ByteBuffer.wrap(elevationBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
										// Built from the three climb bytes with a zero high byte,
										// so the value is never negative.
										point.setCumulativeElevation(ByteBuffer.wrap(cumulativeElevationBytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
										point.setHeartRate(heartRate & 0xff);
										point.setStepCount((float)ByteBuffer.wrap(stepDataBytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
										
										point.setCadence(0.0f);
										point.setStride(0.0f);
										point.setIntensity(intensityPartial);
										// Only 0x0C points carry a lap number in bytes 25 to 26.
										// Other subtypes use their own id (245 to 249) as the lap.
										if(type3 == 0x0C) {
											point.setLap(ByteBuffer.wrap(heightBytes).order(ByteOrder.LITTLE_ENDIAN).getShort());
										}
										else {
											point.setLap(type3);										
										}
										// Speed is a signed 16-bit value in hundredths. A raw
										// value of 350 gives 3.5.
										point.setSpeed((float)(ByteBuffer.wrap(speedBytes).order(ByteOrder.LITTLE_ENDIAN).getShort()/100d));
										point.setHeading((float)(direction & 0xFF));
										
										service.activities.get(service.activityIndex).getTrack().getPoints().add(point);
										// Progress reports the activity count, the 1-based current
										// activity and three times the number of points received
										// so far.
										service.progressListener.onProgress("UpdateNmea", service.activities.size(), service.activityIndex + 1, 0, service.activities.get(service.activityIndex).getTrack().getPoints().size() * 3);
										++service.nmeaPacketIndex;
										// After every fifth point the counter resets and an end
										// command is sent. Points 5, 10, 15 and so on each trigger
										// one.
										if(service.nmeaPacketIndex >= 5) {
											service.nmeaPacketIndex = 0;
											service.sendEndCommand();
										}
										// Re-arms the NMEA watchdog for one second. If no further
										// point arrives in time, nmeaTask runs.
										service.nmeaHandler.postDelayed(service.nmeaTask, 1000);
	
									}
								} else if(type3 == 0x07) {
									
									// Subtype 0x07 ends the track, and the activity is finalised
									// without checking the received point count against the stored
									// NMEA count.
									service.finishActivity();
								} else {
									service.failSync();
								}
							}
						}
						break;
					case 0x42:
						// Acknowledgement that the activity was marked. The service then moves on
						// to the next one.
						if(service.syncState == SyncState.MarkRunActivity) {
							service.commandHandler.removeCallbacks(service.commandTimeoutTask);
							service.nextRunActivity();
						}
						break;
					case 0x3F:
						// Acknowledgement of the transfer stop, which completes the sync.
						if(service.syncState == SyncState.StopActivityTransmission) {
							service.commandHandler.removeCallbacks(service.commandTimeoutTask);
							service.completeSync();
						}
						break;
					// Answer to the request to start sending EPO data. Status 0x01 begins the
					// upload, and any other status retries.
					case 0x4C:
						if(service.syncState == SyncState.startSendingEPOData) {		
							if(bytes.length > 2) {
								service.commandHandler.removeCallbacks(service.commandTimeoutTask);
								if(bytes[2] == (byte) 0x01) {
									service.beginEpoSend();
								} else {
									// epoRecordIndex serves as the retry counter here. Counting
									// from 0, the request is repeated five times before the
									// transfer is stopped.
									if(service.epoRecordIndex < 5) {
										//重試五次還不行就跳過
										++service.epoRecordIndex;
										service.startSendingEpo();
									} else {
										service.stopEpoTransfer();
									}
								}
								
							}

						}
						break;
					case 0x4E:
						// only the acks of its own EPO upload; the EPO screen's upload acks come here too
						if(service.syncState != SyncState.sendEPOData) break;
						service.commandHandler.removeCallbacks(service.commandTimeoutTask);
						// The transfer stops when the acknowledged chunk is the last one, or at
						// once when ephemeris sync is off. For example, with 4 records it stops
						// when the sent count reaches 3.
						if(service.epoSentCount == service.epoRecordCount - 1 || !service.syncWithEphemeris) {
							service.stopEpoTransfer();
						} else {
							
							++service.epoSentCount;
							service.progressListener.onProgress("UpdateEPO", service.epoRecordCount, service.epoSentCount, 0, 0);
							// Resets epoRecordIndex, the same field the 0x4C branch counts retries
							// with, before the next chunk is sent.
							service.epoRecordIndex = 0;
							service.sendEpoChunks();
						}
						
						break;
					// Acknowledgement of the EPO stop, after which the service checks the uploaded
					// size.
					case 0x61:
						if(service.syncState == SyncState.stopSendingEPOData) {
							service.commandHandler.removeCallbacks(service.commandTimeoutTask);
							service.checkUploadedSize();
						}
						break;										
					// Any command id not listed fails the sync, whatever the current state is.
					default:					
						service.failSync();
						break;
				}
			}
	    
	    } else {
	    	// For any other action, the sync fails only when no retry is in progress. It also
	    	// fails only outside the states where the transfer is finishing or finished.
	    	if(service.syncRetryCount == 0) {
	    		
	    		if(
	    			service.syncState != SyncState.MarkRunActivity &&
	    			service.syncState != SyncState.StopActivityTransmission && 
	    			service.syncState != SyncState.End) {
	    			service.failSync();
	    		}
	    	}	    		
	    		
    	}
    }
    
	/**
	 * Starts a new backup file for one activity. An existing file of the same name is deleted
	 * first, so the file holds only this sync's data. IOException is silently ignored, and nothing
	 * is written when no storage path is set.
	 */
	private void saveBackup(String fileName, byte[] bytes) {
    	if(service.storagePath != null) {

    		File backupFolder =  new File(service.storagePath + File.separator + "backup");

    		
	    	if(!backupFolder.exists()) {
	    		// Creates the backup folder when it is missing. appendBackup relies on this folder
	    		// existing, because it never creates it.
	    		backupFolder.mkdirs();
	    		
	    	} 
	    	
    		File backupFile =  new File(service.storagePath + File.separator + "backup" + File.separator + fileName);
    		// Deleting first lets the following existence check create an empty file, and the
    		// first record is then written into it.
    		if(backupFile.exists()) { backupFile.delete(); }
    		if(!backupFile.exists()) {
    			try {
    				backupFile.createNewFile();
    				
    				// The first bytes are written through the same append path that later
    				// responses use.
    				appendBackup(fileName, bytes);
    			} catch(IOException e) {
    			}
    		
    		} 
    	
    	}
    
    }
    
	/**
	 * Appends one reassembled response as raw bytes, not as hex text, to the named file in the
	 * backup folder. Nothing is written when no storage path is set.
	 */
	private void appendBackup(String fileName, byte[] bytes) {
    	if(service.storagePath != null) {
    		final File backupFile =  new File(service.storagePath + File.separator + "backup" + File.separator + fileName);
    		
    		backupFile.exists();
    		try {  
    			
    			// Opening in append mode creates the file if it is missing and otherwise adds to
    			// its end. An IOException is printed, and the sync continues.
    			BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(backupFile, true));
    		    bo.write(bytes);
    		    bo.flush();
    		    bo.close();
    		}catch(IOException e){
    		    e.printStackTrace();
    		}
    	}
    }

}
