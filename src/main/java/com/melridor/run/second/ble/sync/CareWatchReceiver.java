/*
 * Turns broadcasts from a Bluetooth watch link into steps of a sync run that is held by the
 * service this receiver wraps. Data notifications arrive as segments that carry a 5-bit sequence
 * number. They are reassembled into a hex string and turned into a byte array. That array is
 * dispatched on its first byte to parsers for firmware info, daily fitness records, activity list
 * entries, summaries, laps and track points. Most branches check the service's SyncState, cancel a
 * pending timeout or poll task, store parsed values in the service's lists, then call the service
 * to request the next reply, so the two advance one reply at a time. Raw replies are also copied
 * to per-activity or per-day backup files under the service's storage path.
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
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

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
 * Keeps no state of its own. Every counter, buffer, flag, handler and list it touches belongs to
 * the service, so its behaviour depends on the order in which the service sets state and issues
 * requests.
 */
class CareWatchReceiver extends BroadcastReceiver {
	/**
	 * The sync service whose fields this receiver reads and changes directly: state, retryCount,
	 * reconnectCount, receiving, lastIndex, dataBuilder, the activity and fitness lists, and the
	 * handlers with their pending tasks.
	 */
	final RunSyncServiceForCareWatch service;
	
	/**
	 * Binds the receiver to one service instance, so each sync run needs the receiver built for
	 * that service.
	 */
	CareWatchReceiver(final RunSyncServiceForCareWatch SyncService) {
    	this.service = SyncService;
    }
	
	/**
	 * Runs once per broadcast. The branch is chosen by the action string: disconnect, RSSI,
	 * battery, data, or any other action, which falls to the final else.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// While no sync is running, every broadcast is dropped, so late link events cannot change
		// state or counters.
		if (!this.service.syncing) {
			return;
		}
		String action = intent.getAction();
		//斷線
		if (action.equals("ACTION_DISCONNECT_CARE_WATCH")) {
			// A disconnect only bumps reconnectCount here. Cases 68 and 70 reset this counter and
			// reuse it to count received daily records.
			this.service.reconnectCount++;
		//取得RSSI
		} else if (action.equals("ACTION_GET_RSSI_CARE_WATCH")) {
			// Acts only on an RSSI reply the service is waiting for. Clearing the flag first makes
			// any further RSSI broadcast a no-op until the service sets the flag again.
			if (this.service.waitingForData) {
				this.service.waitingForData = false;
				// -999 is the fallback when the extra is missing, so a missing value always takes
				// the failure branch.
				int rssi = intent.getIntExtra("RECEIVE_RSSI", -999);
				// A signal stronger than -90 counts as usable while at most 10 retries have been
				// used. For example, rssi -70 with retryCount 10 passes and raises it to 11, and
				// the next such reply fails the sync. A weak reading such as -95 fails at once.
				if (rssi > -90 && this.service.retryCount <= 10) {
					this.service.retryCount++;
					// Only a stall in GetFitnessData is recovered, by stepping back to
					// GetTotalFitnessData and asking again. In any other state a good RSSI only
					// uses up a retry.
					if (this.service.state == RunSyncServiceForCareWatch.SyncState.GetFitnessData) {
						this.service.state = RunSyncServiceForCareWatch.SyncState.GetTotalFitnessData;
						this.service.requestLapCount();
					}
				} else {
					this.service.onSyncFailed();
				}
			}
		//取得電池資料
		} else if (action.equals("ACTION_BATTERY_DATA_CARE_WATCH")) {
			// The battery reply cancels the pending notification retry in every state.
			this.service.notificationRetryHandler.removeCallbacks(this.service.notificationRetryTask);
			// In ConnectionDevice the battery reply moves the handshake on: the shared static
			// command sequence is set to 2 before the cookie request, so that request goes out
			// with the new sequence.
			if (this.service.state == RunSyncServiceForCareWatch.SyncState.ConnectionDevice) {
				this.service.notificationRetryHandler.removeCallbacks(this.service.notificationRetryTask);
				RunSyncServiceForCareWatch.commandSequence = 2;
				this.service.requestCookie();
			}
		//取得資料 
		} else if (action.equals("ACTION_DATA_AVAILABLE_CARE_WATCH")) {
			// The first byte is a segment header. The remaining bytes are payload.
			byte[] data = intent.getByteArrayExtra("RECEIVE_RAWDATA");
			StringBuilder sb = new StringBuilder(data.length);
			//格式化資料
            for (byte b : data) {
                sb.append(String.format("%02X ", Byte.valueOf(b)));
            }
            //狀態和資料: 前兩位元為分段狀態, 後五位元為分段序號, 依序號重組分段封包
    		String chkstrbinary = RunUtils.formatBinary8(String.format("%02X", data[0]));
    		String chkindex = chkstrbinary.substring(0, 2);
    		String chkdatastrbinary = chkstrbinary.substring(3, 8);
    		// Becomes true only once dataBuilder holds a whole message. Only then is the message
    		// decoded and dispatched.
    		boolean success = false;
    		// State "00" is a complete message in one packet. It starts a fresh buffer and is
    		// handled straight away, without touching receiving.
    		if (chkindex.equals("00")) {
    			this.service.dataBuilder = new StringBuilder();
    			for (int i = 1;  i < data.length; i++) {
    				this.service.dataBuilder.append(String.format("%02X ", Byte.valueOf(data[i])));
    			}
    			success = true;
    		} else if (chkindex.equals("01")) {
    			this.service.receiving = true;
    			this.service.lastIndex = Integer.parseInt(chkdatastrbinary, 2);
    			this.service.dataBuilder = new StringBuilder();
    			for (int i = 1;  i < data.length; i++) {
    				this.service.dataBuilder.append(String.format("%02X ", Byte.valueOf(data[i])));
    			}
    		} else if (chkindex.equals("11")) {
    			if (this.service.receiving) {
    				int next = Integer.parseInt(chkdatastrbinary, 2);
    				if (next - this.service.lastIndex == 1 || (this.service.lastIndex == 31) && (next == 0)) {
    					this.service.lastIndex = next;
    					for (int i = 1; i < data.length; i++) {
    						this.service.dataBuilder.append(String.format("%02X ", Byte.valueOf(data[i])));
    					}
    				}
    			}
    		} else if (chkindex.equals("10")) {
    			if (this.service.receiving) {
    				int next = Integer.parseInt(chkdatastrbinary, 2);
    				if (next - this.service.lastIndex == 1 || (this.service.lastIndex == 31) && (next == 0)) {
    					this.service.lastIndex = next;
    					for (int i = 1; i < data.length; i++) {
    						this.service.dataBuilder.append(String.format("%02X ", Byte.valueOf(data[i])));
    					}
    					success = true;
    					this.service.receiving = false;
    				}
    			}
    		}
    		//成功傳回
    		if (success == true) {
    			// Spaces are stripped and the hex text is parsed as one base-16 number, whose byte
    			// array becomes buffer. Example: payload bytes 31 00 06 give "310006" and buffer
    			// {0x31, 0x00, 0x06}. In most handlers buffer[0] is the command and buffer[2] is
    			// the status or record code.
    			byte[] buffer = new BigInteger(this.service.dataBuilder.toString().replace(" ", ""), 16).toByteArray();
    			
    			// The unsigned command byte picks the handler. Commands 18, 59 and 74 act in any
    			// state. The others only advance the sync when the service is in the state that
    			// expects them.
    			switch (buffer[0] & 0xff) {
				
    			//取得Device資訊
                case 0x0e:
                	// Firmware reply. It is handled only while the service waits for the firmware
                	// version, and only when the buffer is longer than 3 bytes, so buffer[3] can
                	// be read.
                	if ((this.service.state == RunSyncServiceForCareWatch.SyncState.GetDeviceFirmwareVersion) && buffer.length > 3) {
                        this.service.timeoutHandler.removeCallbacks(this.service.stateDispatchTask);
                        // buffer[2] of 1 means success, buffer[3] is the string length, and the
                        // array must hold that many bytes from offset 4. Example: a 9-byte reply
                        // with buffer[3] = 5 passes (9 >= 4 + 5), and bytes 4..8 become the
                        // string. A length byte of 0x80 or more reads as negative and fails the
                        // check.
                        if (buffer[2] == 1 && buffer[3] >= 0 && buffer.length >= 4 + buffer[3]) {
                            byte[] cmd = new byte[buffer[3]];
                            for (int j = 0; j < cmd.length; j++) {
                                cmd[j] = buffer[j + 4];
                            }
                            try {
                                String fw = new String(cmd, "UTF-8");
                                DeviceInfo deviceInfo = null;
                                // The first stored device with this product line is kept and every
                                // later match is deleted by MAC address. At most one entry for
                                // this watch type remains to receive the firmware version.
                                Iterator it = RunUtils.deviceManager.getDeviceInfos().iterator();
                                while (it.hasNext()) {
                                    DeviceInfo device = (DeviceInfo) it.next();
                                    if (device.getProductLine().equals("CareWatch")) {
                                        if (deviceInfo == null) {
                                            deviceInfo = device;
                                        } else {
                                            RunUtils.deviceManager.deleteDeviceInfo(device.getMacAddress());
                                        }
                                    }
                                }
                                if (deviceInfo != null) {
                                    // The stored details JSON is parsed, its firmwareVersion key
                                    // is added or replaced, and the result is saved with the
                                    // current time as last sync time.
                                    JSONObject json = new JSONObject(deviceInfo.getDetails());
                                    json.put("firmwareVersion", fw);
                                    deviceInfo.setDetails(json.toString());
                                    deviceInfo.setLastSyncTime(new Date());
                                    RunUtils.deviceManager.saveDeviceInfo(deviceInfo, deviceInfo.getMacAddress());
                                }
                            } catch (Exception e) {
                            	// A failure while decoding the string, parsing JSON or saving the
                            	// device fails the sync.
                            	this.service.onSyncFailed();
                            } finally {
                            	// The finally block runs after both the success path and the
                            	// exception path, so the step goal is requested in either case.
                            	this.service.requestStepGoal();
                            }
                        } else {
                        	this.service.onSyncFailed();
                        }
                	}
                    // A firmware reply that is out of state or too short is ignored, and its
                    // timeout stays scheduled.
                    return;
                // Command 18 cancels the timeout and starts the upload flow whatever the state.
                case 18:
            		this.service.timeoutHandler.removeCallbacks(this.service.stateDispatchTask);
                    this.service.beginUploadFlow();
                    return;
                //取得運動活動資料
                case 49:
                	// Activity list entries are handled only while the service is collecting the
                	// list of activities.
                	if ((this.service.state == RunSyncServiceForCareWatch.SyncState.GetTotalActivityRecords) && buffer.length > 3) {
                		int fitnessCode = buffer[2] & 0xff;
                		if (fitnessCode == 6) {
                			// A list entry is exactly 9 bytes: command, byte 1, code, a 4-byte
                			// little-endian start time in seconds, a type id, and a sport index.
                			// Entries of any other length are ignored.
                			if (buffer.length == 9) {
                				this.service.timeoutHandler.removeCallbacks(this.service.stateDispatchTask);
                                byte[] date = Arrays.copyOfRange(buffer, 3, 3+4);
                                ActivityRecord activity = new ActivityRecord();
                                
                                // Multiplying by 1000L makes the product a long. For example,
                                // 1,700,000,000 seconds becomes 1,700,000,000,000 ms instead of
                                // overflowing int.
                                activity.setStartTime(RunUtils.formatDateTimeGmt(new Date(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                                activity.setTypeId(buffer[7]);
                                int sportIndex = buffer[8];
                                // The title is set only when the index is inside the names table.
                                // A byte of 0x80 or more reads as negative, and an index past the
                                // end also leaves the title unset.
                                if (sportIndex >= 0 && sportIndex < ActivityTypeNames.NAMES.length) {
                                    activity.setTitle(ActivityTypeNames.NAMES[sportIndex]);
                                }
                                activity.setOwnerGid(Integer.valueOf(RunUtils.getAccountGid(this.service)).intValue());
                                activity.setSourceName("CareWatch");

                                this.service.activities.add(activity);
                                // Each listed activity starts a fresh backup file named from its
                                // start time, replacing any file of that name. Its summary, lap
                                // and track replies are appended to this file later.
                                writeBackupFile(RunUtils.buildLogFileName("GoWatchCareWatch", "", activity.getStartTime()), buffer);
                                // Acknowledges the entry so the watch sends the next one.
                                this.service.sendTransmissionEnd();
                			}
                			return;
                		} 
                		else if (fitnessCode == 7) {
                			this.service.timeoutHandler.removeCallbacks(this.service.stateDispatchTask);
			                this.service.startActivitySync();
			                return;
                		}
                	}
                	// List replies in other states, or with other codes, are ignored.
                	return;
                case 51:
                	// The raw reply goes to the current activity's backup file before any state
                	// check. activities must therefore hold an entry at activityIndex whenever
                	// command 51 arrives.
                	appendBackupData(RunUtils.buildLogFileName("GoWatchCareWatch", "", this.service.activities.get(this.service.activityIndex).getStartTime()), buffer);
                	if ((this.service.state == RunSyncServiceForCareWatch.SyncState.GetActivitySummary) && buffer.length > 3) {
                		int fitnessCode = buffer[2] & 0xff;
                		if (fitnessCode == 13) {
                			// Code 13 summary, 45 bytes: start time at 3, total time int at 7,
                			// distance float at 11, steps int at 23, duration float at 27,
                			// calories int at 31, average speed at 35, max speed at 39, heart rate
                			// byte at 43. Bytes 15..22 and 44 are not read.
                			if (buffer.length == 45) {
                				this.service.timeoutHandler.removeCallbacks(this.service.stateDispatchTask);
                                WorkoutRecord record = new WorkoutRecord();
                                byte[] date;

                                date = Arrays.copyOfRange(buffer, 3, 3+4);
                                record.setStartTime(RunUtils.formatDateTimeGmt(new Date(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                                date = Arrays.copyOfRange(buffer, 3+4, 3+4+4);
                                record.setTotalTime(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                date = Arrays.copyOfRange(buffer, 3+4+4, 3+4+4+4);
                                record.setDistance(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                date = Arrays.copyOfRange(buffer, 3+4+4+4+4+4, 3+4+4+4+4+4+4);
                                record.setSteps((float) ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                date = Arrays.copyOfRange(buffer, 3+4+4+4+4+4+4, 3+4+4+4+4+4+4+4);
                                // The float-to-int cast truncates, so 1799.9 becomes 1799.
                                record.setDuration((int) ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                date = Arrays.copyOfRange(buffer, 3+4+4+4+4+4+4+4, 3+4+4+4+4+4+4+4+4);
                                record.setCalories(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                date = Arrays.copyOfRange(buffer, 3+4+4+4+4+4+4+4+4, 3+4+4+4+4+4+4+4+4+4);
                                record.setAvgSpeed(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                date = Arrays.copyOfRange(buffer, 3+4+4+4+4+4+4+4+4+4, 3+4+4+4+4+4+4+4+4+4+4);
                                record.setMaxSpeed(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat());

                                // Masking makes the byte unsigned, so 0xB4 reads as 180 rather
                                // than -76.
                                record.setAvgHeartbeats((float) (buffer[43] & 0xff));
                                this.service.activities.get(this.service.activityIndex).setStats(record);
                                // With the summary stored, the service moves on to this activity's
                                // laps.
                                this.service.requestActivityLap();
                			}
                			return;
                		}
                		else if (fitnessCode == 14) {
                			// Code 14, 148 bytes: a 24-byte header from offset 3, then five lap
                			// segments at fixed offsets. They are a 35-byte record at 27, a start
                			// and a duration at 62 and 66, a 35-byte record at 70, a start and a
                			// duration at 105 and 109, and a 35-byte record at 113 that ends at
                			// 148.
                			if (buffer.length == 148) {
                				this.service.timeoutHandler.removeCallbacks(this.service.stateDispatchTask);
                                WorkoutRecord record = new WorkoutRecord();
                                byte[] date;

                                date = Arrays.copyOfRange(buffer, 3, 3+4);
                                record.setStartTime(RunUtils.formatDateTimeGmt(new Date(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                                date = Arrays.copyOfRange(buffer, 3+4, 3+4+4);
                                record.setTotalTime(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                date = Arrays.copyOfRange(buffer, 3+4+4, 3+4+4+4);
                                record.setDistance(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                date = Arrays.copyOfRange(buffer, 3+4+4+4, 3+4+4+4+4);
                                record.setDuration((int) ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                date = Arrays.copyOfRange(buffer, 3+4+4+4+4, 3+4+4+4+4+4);
                                record.setAvgSpeed(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                date = Arrays.copyOfRange(buffer, 3+4+4+4+4+4, 3+4+4+4+4+4+4);
                                record.setMaxSpeed(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                this.service.activities.get(this.service.activityIndex).setStats(record);
                                
                                byte[] buf1 = Arrays.copyOfRange(buffer, 3+4+4+4+4+4+4, 3+4+4+4+4+4+4+35);
                                // The 35-byte records are decoded by the service's parseRecord.
                                // The short segments between them are built here with subtypes 243
                                // and 244 and a heart rate of "0".
                                ActivitySummary sp1 = this.service.parseRecord(buf1);
                                byte[] buf2 = Arrays.copyOfRange(buffer, 3+4+4+4+4+4+4+35, 3+4+4+4+4+4+4+35+4);
                                byte[] buf3 = Arrays.copyOfRange(buffer, 3+4+4+4+4+4+4+35+4, 3+4+4+4+4+4+4+35+4+4);
                                ActivitySummary sp2 = new ActivitySummary();
                                sp2.setSubType(String.valueOf(243));
                                sp2.setStartTime(RunUtils.formatTimeGmt(new Date(ByteBuffer.wrap(buf2).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                                sp2.setDuration(String.valueOf(ByteBuffer.wrap(buf3).order(ByteOrder.LITTLE_ENDIAN).getInt()));
                                sp2.setAvgHeartbeats("0");
                                byte[] buf4 = Arrays.copyOfRange(buffer, 3+4+4+4+4+4+4+35+4+4, 3+4+4+4+4+4+4+35+4+4+35);
                                ActivitySummary sp3 = this.service.parseRecord(buf4);
                                byte[] buf5 = Arrays.copyOfRange(buffer, 3+4+4+4+4+4+4+35+4+4+35, 3+4+4+4+4+4+4+35+4+4+35+4);
                                byte[] buf6 = Arrays.copyOfRange(buffer, 3+4+4+4+4+4+4+35+4+4+35+4, 3+4+4+4+4+4+4+35+4+4+35+4+4);
                                ActivitySummary sp4 = new ActivitySummary();
                                sp4.setSubType(String.valueOf(244));
                                sp4.setStartTime(RunUtils.formatTimeGmt(new Date(ByteBuffer.wrap(buf5).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                                sp4.setDuration(String.valueOf(ByteBuffer.wrap(buf6).order(ByteOrder.LITTLE_ENDIAN).getInt()));
                                sp4.setAvgHeartbeats("0");
                                byte[] buf7 = Arrays.copyOfRange(buffer, 3+4+4+4+4+4+4+35+4+4+35+4+4, 3+4+4+4+4+4+4+35+4+4+35+4+4+35);
                                ActivitySummary sp5 = this.service.parseRecord(buf7);
                                
                                // The five segments are appended to the lap list in wire order,
                                // after any laps already there.
                                this.service.activities.get(this.service.activityIndex).getLaps().add(sp1);
                                this.service.activities.get(this.service.activityIndex).getLaps().add(sp2);
                                this.service.activities.get(this.service.activityIndex).getLaps().add(sp3);
                                this.service.activities.get(this.service.activityIndex).getLaps().add(sp4);
                				this.service.activities.get(this.service.activityIndex).getLaps().add(sp5);
                				this.service.requestActivityLap();
                			}
                			return;
                		}
                		else if (fitnessCode == 17 || fitnessCode == 18 || fitnessCode == 25) {
                			if (fitnessCode == 17) {
                				// Code 17, 47 bytes: the code 13 layout plus unsigned home and
                				// away scores at 45 and 46. Byte 44 is not read.
                				if (buffer.length == 47) {
                					this.service.timeoutHandler.removeCallbacks(this.service.stateDispatchTask);
                			        WorkoutRecord vbrecord = new WorkoutRecord();
                			        byte[] date;
                			        date = Arrays.copyOfRange(buffer, 3, 3+4);
			                        vbrecord.setStartTime(RunUtils.formatDateTimeGmt(new Date(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
			                        date = Arrays.copyOfRange(buffer, 3+4, 3+4+4);
			                        vbrecord.setTotalTime(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt());
			                        date = Arrays.copyOfRange(buffer, 3+4+4, 3+4+4+4);
			                        vbrecord.setDistance(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat());
			                        date = Arrays.copyOfRange(buffer, 3+4+4+4+4+4, 3+4+4+4+4+4+4);
			                        vbrecord.setSteps((float) ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt());
			                        date = Arrays.copyOfRange(buffer, 3+4+4+4+4+4+4, 3+4+4+4+4+4+4+4);
			                        vbrecord.setDuration((int) ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat());
			                        date = Arrays.copyOfRange(buffer, 3+4+4+4+4+4+4+4, 3+4+4+4+4+4+4+4+4);
			                        vbrecord.setCalories(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt());
			                        date = Arrays.copyOfRange(buffer, 3+4+4+4+4+4+4+4+4, 3+4+4+4+4+4+4+4+4+4);
			                        vbrecord.setAvgSpeed(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat());
			                        date = Arrays.copyOfRange(buffer, 3+4+4+4+4+4+4+4+4+4, 3+4+4+4+4+4+4+4+4+4+4);
			                        vbrecord.setMaxSpeed(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat());
			                        vbrecord.setAvgHeartbeats((float) (buffer[43] & 0xff));
			                        vbrecord.setHomeScore(buffer[45] & 0xff);
			                        vbrecord.setAwayScore(buffer[46] & 0xff);
			                        this.service.activities.get(this.service.activityIndex).setStats(vbrecord);
			                        this.service.requestActivityLap();
                				}
                				return;
                			} else if (fitnessCode == 18) {
                				// Code 18, 154 bytes: follows code 14 but with 37-byte records at
                				// 27, 72 and 117, start and duration pairs at 64/68 and 109/113,
                				// and the last record ending at 154.
                				if (buffer.length == 154) {
                					this.service.timeoutHandler.removeCallbacks(this.service.stateDispatchTask);
                                    WorkoutRecord record = new WorkoutRecord();
                                    byte[] date;

                                    date = Arrays.copyOfRange(buffer, 3, 3+4);
                                    record.setStartTime(RunUtils.formatDateTimeGmt(new Date(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                                    date = Arrays.copyOfRange(buffer, 3+4, 3+4+4);
                                    record.setTotalTime(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                    date = Arrays.copyOfRange(buffer, 3+4+4, 3+4+4+4);
                                    record.setDistance(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                    date = Arrays.copyOfRange(buffer, 3+4+4+4, 3+4+4+4+4);
                                    record.setDuration((int) ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                    date = Arrays.copyOfRange(buffer, 3+4+4+4+4, 3+4+4+4+4+4);
                                    record.setAvgSpeed(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                    date = Arrays.copyOfRange(buffer, 3+4+4+4+4+4, 3+4+4+4+4+4+4);
                                    record.setMaxSpeed(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                    this.service.activities.get(this.service.activityIndex).setStats(record);

                                    byte[] buf1 = Arrays.copyOfRange(buffer, 3+4+4+4+4+4+4, 3+4+4+4+4+4+4+37);
                                    ActivitySummary sp1 = this.service.parseRecord(buf1);
                                    byte[] buf2 = Arrays.copyOfRange(buffer, 3+4+4+4+4+4+4+37, 3+4+4+4+4+4+4+37+4);
                                    byte[] buf3 = Arrays.copyOfRange(buffer, 3+4+4+4+4+4+4+37+4, 3+4+4+4+4+4+4+37+4+4);
                                    ActivitySummary sp2 = new ActivitySummary();
                                    sp2.setSubType(String.valueOf(243));
                                    sp2.setStartTime(RunUtils.formatTimeGmt(new Date(ByteBuffer.wrap(buf2).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                                    sp2.setDuration(String.valueOf(ByteBuffer.wrap(buf3).order(ByteOrder.LITTLE_ENDIAN).getInt()));
                                    sp2.setAvgHeartbeats("0");
                                    byte[] buf4 = Arrays.copyOfRange(buffer, 3+4+4+4+4+4+4+37+4+4, 3+4+4+4+4+4+4+37+4+4+37);
                                    ActivitySummary sp3 = this.service.parseRecord(buf4);
                                    byte[] buf5 = Arrays.copyOfRange(buffer, 3+4+4+4+4+4+4+37+4+4+37, 3+4+4+4+4+4+4+37+4+4+37+4);
                                    byte[] buf6 = Arrays.copyOfRange(buffer, 3+4+4+4+4+4+4+37+4+4+37+4, 3+4+4+4+4+4+4+37+4+4+37+4+4);
                                    ActivitySummary sp4 = new ActivitySummary();
                                    sp4.setSubType(String.valueOf(244));
                                    sp4.setStartTime(RunUtils.formatTimeGmt(new Date(ByteBuffer.wrap(buf5).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
                                    sp4.setDuration(String.valueOf(ByteBuffer.wrap(buf6).order(ByteOrder.LITTLE_ENDIAN).getInt()));
                                    sp4.setAvgHeartbeats("0");
                                    byte[] buf7 = Arrays.copyOfRange(buffer, 3+4+4+4+4+4+4+37+4+4+37+4+4, 3+4+4+4+4+4+4+37+4+4+37+4+4+37);
                                    ActivitySummary sp5 = this.service.parseRecord(buf7);

                                    this.service.activities.get(this.service.activityIndex).getLaps().add(sp1);
                                    this.service.activities.get(this.service.activityIndex).getLaps().add(sp2);
                                    this.service.activities.get(this.service.activityIndex).getLaps().add(sp3);
                                    this.service.activities.get(this.service.activityIndex).getLaps().add(sp4);
                                    this.service.activities.get(this.service.activityIndex).getLaps().add(sp5);
                                    this.service.requestActivityLap();
                				}
                				return;
                			} else {
                				// Code 25, 52 bytes, swim summary: 4-byte fields at 3, 7, 11, 15
                				// and 19, 2-byte water type and pool unit at 23 and 25, pool
                				// length float at 27, stroke count at 35, duration float at 39,
                				// lap counts at 43, 45 and 47, heart rate at 49 and stroke type at
                				// 51. Bytes 31..34, 37..38 and 50 are not read.
                				if (buffer.length == 52) {
                					this.service.timeoutHandler.removeCallbacks(this.service.stateDispatchTask);
	   			                	WorkoutRecord swdata = new WorkoutRecord();
	   			                	byte[] date;
	   			                	date = Arrays.copyOfRange(buffer, 3, 3+4);
	    			                swdata.setStartTime(RunUtils.formatDateTimeGmt(new Date(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
	    			                date = Arrays.copyOfRange(buffer, 7, 7+4);
	    			                swdata.setTotalTime(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt());
	    			                date = Arrays.copyOfRange(buffer, 11, 11+4);
	    			                swdata.setDistance(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat());
	    			                date = Arrays.copyOfRange(buffer, 15, 15+4);
	    			                swdata.setAvgSpeed(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat());
	    			                date = Arrays.copyOfRange(buffer, 19, 19+4);
	    			                swdata.setMaxSpeed(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat());

	    			                // 2 位元組欄位補零成 4 位元組後再讀 int
	    			                date = Arrays.copyOf(Arrays.copyOfRange(buffer, 23, 23+2), 4);
	    			                // Padding at the end of a little-endian array fills the high
	    			                // bytes, so the value stays unsigned. Bytes 19 00 become 19 00
	    			                // 00 00 and read as 25, and FF FF reads as 65535.
	    			                swdata.getSwimStats().setWaterType(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt());
	    			                date = Arrays.copyOf(Arrays.copyOfRange(buffer, 25, 25+2), 4);
	    			                swdata.getSwimStats().setPoolUnit(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt());
	    			                date =  Arrays.copyOfRange(buffer, 27, 27+4); 
	    			                swdata.setPoolLength(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat());

	    			                date = Arrays.copyOf(Arrays.copyOfRange(buffer, 35, 35+2), 4);
	    			                swdata.getSwimStats().setStrokeCount(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt());

	    			                date =  Arrays.copyOfRange(buffer, 39, 39+4); 
	    			                swdata.setDuration((int) ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat());

	    			                date = Arrays.copyOf(Arrays.copyOfRange(buffer, 43, 43+2), 4);
	    			                swdata.getSwimStats().setMinLaps(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt());
	    			                date = Arrays.copyOf(Arrays.copyOfRange(buffer, 45, 45+2), 4);
	    			                swdata.getSwimStats().setMaxLaps(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt());
	    			                date = Arrays.copyOf(Arrays.copyOfRange(buffer, 47, 47+2), 4);
	    			                swdata.getSwimStats().setTotalLaps(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt());

	    			                date = Arrays.copyOf(Arrays.copyOfRange(buffer, 49, 49+1), 4);
	    			                // The one-byte heart rate is padded the same way, so 0xC8
	    			                // reads as 200.
	    			                swdata.setAvgHeartbeats((float) ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt());
	    			                date = Arrays.copyOf(Arrays.copyOfRange(buffer, 51, 51+1), 4);
	    			                swdata.getSwimStats().setSwimStroke(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt());
	    			                this.service.activities.get(this.service.activityIndex).setStats(swdata);                  
	    			                this.service.requestActivityLap();
                				}
                				return;
                			}
                		} else {
                        	// A summary code other than 13, 14, 17, 18 or 25 fails the sync.
                        	this.service.onSyncFailed();
                        }
                	}
                	return;
                case 53:
                	// As with command 51, the backup append needs a valid entry at activityIndex.
                	appendBackupData(RunUtils.buildLogFileName("GoWatchCareWatch", "", this.service.activities.get(this.service.activityIndex).getStartTime()), buffer);
                	if ((this.service.state == RunSyncServiceForCareWatch.SyncState.GetActivityLap) && buffer.length > 3) {
                		int fitnessCode = buffer[2] & 0xff;
                		// Codes 10 and 240–244 are plain laps of 37 bytes, and 19–24 are laps with
                		// scores of 39 bytes. 26 is a swim lap of 36 bytes, and 7 ends the lap
                		// list. Any other code fails the sync.
                		if (fitnessCode != 10 
                				&& fitnessCode != 240 
                				&& fitnessCode != 241 
                				&& fitnessCode != 242
                                && fitnessCode != 243 
                				&& fitnessCode != 244) {
                            if (fitnessCode != 19 
                            		&& fitnessCode != 20  
                            		&& fitnessCode != 21  
                            		&& fitnessCode != 22 
                            		&& fitnessCode != 23 
                            		&& fitnessCode != 24) {
                            	if (fitnessCode == 26) {
                            		// Swim lap: start at 3, duration int at 7, distance at 11,
                            		// 2-byte water type and pool unit at 15 and 17, speed at 19,
                            		// calories float at 23, lap counts at 29 and 31, heart rate at
                            		// 33 and stroke at 35. Bytes 27..28 and 34 are not read.
                            		if (buffer.length == 36) {
                            			this.service.timeoutHandler.removeCallbacks(this.service.stateDispatchTask);
	    		                        ActivitySummary sp = new ActivitySummary();
	    		                        byte[] date;
	    		                        date = Arrays.copyOfRange(buffer, 3, 3+4);
	    		                        sp.setStartTime(RunUtils.formatTimeGmt(new Date(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
	    		                        date =  Arrays.copyOfRange(buffer, 7, 7+4);
	    		                        sp.setDuration(String.valueOf(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt()));
	    		                        date =  Arrays.copyOfRange(buffer, 11, 11+4);
	    		                        sp.setDistance(String.valueOf(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
	    		                        date = Arrays.copyOf(Arrays.copyOfRange(buffer, 15, 15+2), 4);
	    		                        sp.getSwimStats().setWaterType(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt());
	    		                        date = Arrays.copyOf(Arrays.copyOfRange(buffer, 17, 17+2), 4);
	    		                        sp.getSwimStats().setPoolUnit(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt());
	    		                        date =  Arrays.copyOfRange(buffer, 19, 19+4);
	    		                        sp.setSpeed(String.valueOf(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
	    		                        date = Arrays.copyOfRange(buffer, 23, 23+4);
	    		                        // Calories are stored unrounded here, unlike the other lap
	    		                        // types, which round up.
	    		                        sp.setCalories(String.valueOf(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
	    		                        date = Arrays.copyOf(Arrays.copyOfRange(buffer, 29, 29+2), 4);
	    		                        sp.getSwimStats().setMinLaps(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt());
	    		                        date = Arrays.copyOf(Arrays.copyOfRange(buffer, 31, 31+2), 4);
	    		                        sp.getSwimStats().setMaxLaps(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt());
	    		                        date = Arrays.copyOf(Arrays.copyOfRange(buffer, 33, 33+1), 4);
	    		                        sp.setAvgHeartbeats(String.valueOf(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt()));
	    		                        date = Arrays.copyOf(Arrays.copyOfRange(buffer, 35, 35+1), 4);
	    		                        sp.getSwimStats().setSwimStroke(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt());
	    		                        this.service.activities.get(this.service.activityIndex).getLaps().add(sp);
	    		                        // Each accepted lap is acknowledged so the watch sends the
	    		                        // next one.
	    		                        this.service.sendTransmissionEnd();
                            		}
                            		return;
                            	} else if (fitnessCode == 7) {
                            		// Code 7 closes the lap list and moves on to asking how many
                            		// track points the activity has.
                            		this.service.timeoutHandler.removeCallbacks(this.service.stateDispatchTask);
                		            this.service.requestNmeaRecordCount();
                		            return;
                            	} else {
                                	this.service.onSyncFailed();
                                }

                            } else {
                            	// Score lap: start at 3, duration int at 7, distance at 11, speed
                            	// at 15, calories float at 27, heart rate at 35, scores at 37 and
                            	// 38. Bytes 19..26, 31..34 and 36 are not read.
                            	if (buffer.length == 39) {
                        			this.service.timeoutHandler.removeCallbacks(this.service.stateDispatchTask);
   	    		                	ActivitySummary sp = new ActivitySummary();
      	    		                byte[] date;

      	    		                // Codes 20..24 map to subtypes 240..244. Code 19 leaves the
      	    		                // subtype unset.
      	    		                switch (fitnessCode) {
                                      case 19:
                                          break;
                    	    		  case 20:
                    	    			  sp.setSubType(String.valueOf(240));
                    	    		  	break;
                    	    		  case 21:
                    	    			  sp.setSubType(String.valueOf(241));
                    	    		  	break;
                    	    		  case 22:
                    	    			  sp.setSubType(String.valueOf(242));
                    	    		  	break;
                    	    		  case 23:
                    	    			  sp.setSubType(String.valueOf(243));
                    	    		  	break;
                    	    		  case 24:
                    	    			  sp.setSubType(String.valueOf(244));
                    	    		  	break;
                                      default:
                                          break;
      	    		                }
      	    		                date =Arrays.copyOfRange(buffer, 3, 3+4);
      	    		                sp.setStartTime(RunUtils.formatTimeGmt(new Date(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
      	    		                date = Arrays.copyOfRange(buffer, 3+4, 3+4+4);
	    		                   	sp.setDuration(String.valueOf(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt()));
	    		                   	date = Arrays.copyOfRange(buffer, 3+4+4, 3+4+4+4);
	    		                   	sp.setDistance(String.valueOf(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
	    		                   	date = Arrays.copyOfRange(buffer, 3+4+4+4, 3+4+4+4+4);
	    		                   	sp.setSpeed(String.valueOf(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
	    		                   	date = Arrays.copyOfRange(buffer, 3+4+4+4+4+4+4, 3+4+4+4+4+4+4+4);
	    		                   	// Math.ceil rounds up and the double keeps its ".0", so 12.2
	    		                   	// is stored as "13.0".
	    		                   	sp.setCalories(String.valueOf(Math.ceil(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat())));
	    		                   	
	    		                   	// Heart rate is read as an unsigned byte. Scores are taken from
	    		                   	// the signed byte without masking.
	    		                   	sp.setAvgHeartbeats(String.valueOf(buffer[35] & 0xff));
	    		                   	sp.setHomeScore(String.valueOf(buffer[37]));
	    		                   	sp.setAwayScore(String.valueOf(buffer[38]));
                    	    		this.service.activities.get(this.service.activityIndex).getLaps().add(sp);
                    	    			
                    	    		this.service.sendTransmissionEnd();
                            	}
                                return;
                            }
                        }
                        else {
                            // Plain lap: the score-lap offsets without the scores, in 37 bytes.
                            if (buffer.length == 37) {
                            	this.service.timeoutHandler.removeCallbacks(this.service.stateDispatchTask);
   	    		                ActivitySummary sp = new ActivitySummary();
	    		                 
      	    		            // Code 10 leaves the subtype unset. Codes 240–244 are stored as
      	    		            // the subtype unchanged.
      	    		            switch (fitnessCode) {
                                  case 10:
                                      break;
                                    default:
                                    	sp.setSubType(String.valueOf(fitnessCode));
                                      break;
      	    		            }
      	    		            byte[] date;
      	    		            date = Arrays.copyOfRange(buffer, 3, 3+4);
    		                    sp.setStartTime(RunUtils.formatTimeGmt(new Date(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
    		                    date =  Arrays.copyOfRange(buffer, 7, 7+4);
    		                    sp.setDuration(String.valueOf(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt()));
    		                    date =  Arrays.copyOfRange(buffer, 11, 11+4);
    		                    sp.setDistance(String.valueOf(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
    		                    date =  Arrays.copyOfRange(buffer, 15, 15+4);
    		                    sp.setSpeed(String.valueOf(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
    		                    date =  Arrays.copyOfRange(buffer, 3+4+4+4+4+4+4, 3+4+4+4+4+4+4+4);
    		                    sp.setCalories(String.valueOf(Math.ceil(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getFloat())));
    		                    sp.setAvgHeartbeats(String.valueOf(buffer[35] & 0xff));
    		                    this.service.activities.get(this.service.activityIndex).getLaps().add(sp);
    		                    this.service.sendTransmissionEnd();
                            }
                            return;
                        }
                	}
                	return;
                case 55:
                	appendBackupData(RunUtils.buildLogFileName("GoWatchCareWatch", "", this.service.activities.get(this.service.activityIndex).getStartTime()), buffer);
                	// Track point count reply. Only a 7-byte reply is used, and any other length
                	// leaves the timeout scheduled.
                	if ((this.service.state == RunSyncServiceForCareWatch.SyncState.GetTotalActivityNmeaRrcords)) {
                		if (buffer.length == 7) {
                			this.service.timeoutHandler.removeCallbacks(this.service.stateDispatchTask);
                            // The count is a 4-byte little-endian int at offset 3, kept on the
                            // current activity.
                            byte[] nmeaCnt = Arrays.copyOfRange(buffer, 3, 3+4);
                            this.service.activities.get(this.service.activityIndex).setNmeaCount(ByteBuffer.wrap(nmeaCnt).order(ByteOrder.LITTLE_ENDIAN).getInt());
                            // With the count known, the first track point is requested.
                            this.service.requestNmeaData();
                		}
                	}
                	return;
                //開始傳輸活動資料
                case 57:
                	if (this.service.state == RunSyncServiceForCareWatch.SyncState.StartActivityTransmission) {
                		this.service.timeoutHandler.removeCallbacks(this.service.stateDispatchTask);
                		// buffer[2] of 1 confirms the start of transmission. Any other value fails
                		// the sync.
                		if (buffer[2] == 1) { 
                			// The state is set before the request so the count reply is taken by
                			// command 68, which accepts it only in GetTotalFitnessData.
                			this.service.state = RunSyncServiceForCareWatch.SyncState.GetTotalFitnessData;
                            this.service.requestLapCount();
                        } else {
                        	this.service.onSyncFailed();
                        }
                	}
                	return;
                case 59:
                	this.service.timeoutHandler.removeCallbacks(this.service.stateDispatchTask);
                	// Command 59 cancels the timeout and starts the cloud fetch whatever the
                	// state.
                	this.service.fetchNewDataFromCloud();
                	return;
                //Nmea數據
                case 61:
                	if (this.service.activityIndex > 0) {
	                	appendBackupData(RunUtils.buildLogFileName("GoWatchCareWatch", "", this.service.activities.get(this.service.activityIndex).getStartTime()), buffer);
                	}
                	if ((this.service.state == RunSyncServiceForCareWatch.SyncState.GetActivityNmeaData) && buffer.length > 3) {
                		int fitnessCode = buffer[2] & 0xff;
                		// Codes 12 and 245–249 carry one 36-byte track point, and code 7 finishes
                		// the activity's track. Any other code fails the sync.
                		if (fitnessCode != 12 
                				&& fitnessCode != 245 
                				&& fitnessCode != 246 
                				&& fitnessCode != 247
                                && fitnessCode != 248 
                				&& fitnessCode != 249) {
                            if (fitnessCode == 7) {
                            	this.service.finishActivityNmea();
                            } else {
                            	this.service.onSyncFailed();
                            }
                		}
                		else {
	                		if (buffer.length == 36) {
	                			// The poll task is cancelled for each accepted point and posted
	                			// again at the end, so at most one poll is pending, 1000 ms after
	                			// the latest point. retryCount restarts at 0.
	                			this.service.nmeaHandler.removeCallbacks(this.service.nmeaPollTask);
	                			this.service.retryCount = 0;
	                			
	                			// Point layout: Y at 3, X at 7, timestamp at 11, speed at 15,
	                			// accumulated distance at 19, compass short at 23, lap short at
	                			// 25, heart rate at 27, a valid/flag byte at 28, heading at 29,
	                			// 3-byte accumulated duration at 30 and 3-byte g-sensor value at
	                			// 33.
	                			byte[] date = Arrays.copyOfRange(buffer, 3, 3+4);
	                			byte[] date_1 = Arrays.copyOfRange(buffer, 7, 7+4);
	                			byte[] date_2 = Arrays.copyOfRange(buffer, 11, 11+4);
	                			byte[] date_3 = Arrays.copyOfRange(buffer, 15, 15+4);
	                			byte[] date_4 = Arrays.copyOfRange(buffer, 19, 19+4);
	                			byte[] date_5= Arrays.copyOfRange(buffer, 23, 23+2);
	                			byte[] date_6 = Arrays.copyOfRange(buffer, 23+2, 25+2);
	                			byte k = buffer[27];
	                			// Byte 28 is split into its top two bits, valid (0..3), and its
	                			// low six bits, flag (0..63). Example: 0xC5 is 11000101, which
	                			// gives valid 3 and flag 5.
	                			String strBinary = RunUtils.formatBinary8(String.format("%02X", buffer[28]));
	                            String str5 = "000000" + strBinary.substring(0, 2);
	                            String str6 = "00" + strBinary.substring(2, 8);
	                            int valid = Integer.parseInt(str5, 2);
	                            int flag = Integer.parseInt(str6, 2);
	                            byte m = buffer[29];
	                            // 3 位元組欄位補零成 4 位元組後再讀 int
	                			byte[] date_7 = Arrays.copyOf(Arrays.copyOfRange(buffer, 30, 30+3), 4);
	                			byte[] date_8 = Arrays.copyOf(Arrays.copyOfRange(buffer, 33, 33+3), 4);
	                			TrackPoint nmea = new TrackPoint();
	                			nmea.setValid(valid);
	                			// Coordinates are signed ints scaled by one million, so 25033964
	                			// becomes 25.033964.
	                			nmea.setX(ByteBuffer.wrap(date_1).order(ByteOrder.LITTLE_ENDIAN).getInt() / 1000000.0d);
	                			nmea.setY(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt() / 1000000.0d);
	                			nmea.setType(200);
	                			nmea.setTimestamp(ByteBuffer.wrap(date_2).order(ByteOrder.LITTLE_ENDIAN).getInt());
	                			nmea.setSpeed(ByteBuffer.wrap(date_3).order(ByteOrder.LITTLE_ENDIAN).getFloat());
	                			nmea.setElevation(0.0F);
	                			nmea.setAccumulatedDistance(ByteBuffer.wrap(date_4).order(ByteOrder.LITTLE_ENDIAN).getFloat());
	                			nmea.setAccumulatedDuration(ByteBuffer.wrap(date_7).order(ByteOrder.LITTLE_ENDIAN).getInt());

	                			nmea.setHeartRate(k & 0xff);
	                			
	                			nmea.setGsensorX((float) ByteBuffer.wrap(date_8).order(ByteOrder.LITTLE_ENDIAN).getInt());
	                			nmea.setGsensorY(0.0F);
	                			nmea.setGsensorZ(0.0F);
	                			nmea.setFlag(flag);
	                			
	                			// Only code 12 takes the lap from bytes 25..26. Codes 245–249
	                			// store the code itself as the lap number.
	                			if (fitnessCode == 12) {
	                				nmea.setLap(ByteBuffer.wrap(date_6).order(ByteOrder.LITTLE_ENDIAN).getShort());
	                			} else {
	                				nmea.setLap(fitnessCode);
	                			}
	                			
	                			// The compass is a signed short in hundredths, so bytes 2C 01 give
	                			// 300 and a compass value of 3.0.
	                			nmea.setCompass((float)(ByteBuffer.wrap(date_5).order(ByteOrder.LITTLE_ENDIAN).getShort() / 100.0d));
	                			nmea.setHeading((float) (m & 0xff));
	                			this.service.activities.get(this.service.activityIndex).getTrack().getPoints().add(nmea);
	                			// The last progress argument is three times the number of points
	                			// stored so far for this activity.
	                			this.service.listener.onSyncProgress("UpdateNmea", this.service.activities.size(), this.service.activityIndex + 1, 0, this.service.activities.get(this.service.activityIndex).getTrack().getPoints().size() * 3);
	                            this.service.uploadIndex += 1;
	                            
	                            // Every fifth point sends a silent transmission end and resets the
	                            // counter, so the watch is acknowledged in batches of five.
	                            if (this.service.uploadIndex >= 5) {
	                            	this.service.uploadIndex = 0;
	                            	this.service.sendTransmissionEndSilently();
	                            }
	                            // Arms the poll again 1000 ms after this point.
	                            this.service.nmeaHandler.postDelayed(this.service.nmeaPollTask, 1000);
	                		}
                		}
                	}
                	return;
                case 63:
                	// The stop confirmation completes the sync only in StopActivityTransmission.
                	if (this.service.state == RunSyncServiceForCareWatch.SyncState.StopActivityTransmission) {
                		this.service.timeoutHandler.removeCallbacks(this.service.stateDispatchTask);
                		this.service.onSyncComplete();
                	}
                	return;
                case 66:
                	if (this.service.state == RunSyncServiceForCareWatch.SyncState.MarkRunActivity) {
                		this.service.timeoutHandler.removeCallbacks(this.service.stateDispatchTask);
                		// In MarkRunActivity each confirmation moves on to marking the next
                		// activity.
                		this.service.markNextRunActivity();
                	}
                	return;
                //每日資料
                case 68:
                	// Stamps the current local time into responseBuffer, which names the daily
                	// backup file. Command 70 appends to the file named by this value, so each 68
                	// reply starts a new daily file that the later 70 replies extend.
                	this.service.responseBuffer = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                	writeBackupFile(RunUtils.buildLogFileName("GoWatchCareWatch", "Daily_Data_", this.service.responseBuffer), buffer);
                	if (this.service.state == RunSyncServiceForCareWatch.SyncState.GetTotalFitnessData) {
                		if (buffer.length == 7) {
                			this.service.timeoutHandler.removeCallbacks(this.service.stateDispatchTask);
                			// The total is a 3-byte little-endian field at 3..5, padded to 4
                			// bytes, so 2C 01 00 gives 300. Byte 6 is not read.
                			byte[] date = Arrays.copyOf(Arrays.copyOfRange(buffer, 3, 3+3), 4);
                			this.service.fitnessTotal = ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getInt();
                			// The state moves to GetFitnessData before the request so the records
                			// land in command 70. reconnectCount restarts at 0 because that flow
                			// uses it as the count of records received.
                			this.service.state = RunSyncServiceForCareWatch.SyncState.GetFitnessData;
                			this.service.reconnectCount = 0;
                			this.service.requestFitnessData();
                			this.service.listener.onSyncProgress("UpdateDailyData", this.service.fitnessTotal, 0, 0, 0);

                		}
                	}
                	return;
                //每日資料
                case 70:
                	appendBackupData(RunUtils.buildLogFileName("GoWatchCareWatch", "Daily_Data_", this.service.responseBuffer), buffer);
                	if ((this.service.state == RunSyncServiceForCareWatch.SyncState.GetFitnessData) && buffer.length > 3) {
                		// Each daily reply cancels the fitness poll, and only code 4 posts it
                		// again.
                		this.service.fitnessHandler.removeCallbacks(this.service.fitnessDataTask);
                		int fitnessCode = buffer[2] & 0xff;
                		// Code 3 fails the sync.
                		if (fitnessCode == 3) {
                			this.service.onSyncFailed();
                		} else if (fitnessCode == 7) {
							// If fewer records arrived than announced, the whole daily transfer is
							// requested again, as long as fitnessIndex is at most 3. After that
							// the sync fails.
							if (this.service.fitnessTotal != this.service.fitnessRecords.size()) {
                                if (this.service.fitnessIndex <= 3) {
                                	this.service.fitnessIndex++;
                                	this.service.state = RunSyncServiceForCareWatch.SyncState.GetFitnessData;
                			        this.service.reconnectCount = 0;
                			        this.service.requestFitnessData();
                                } else {
                                	this.service.onSyncFailed();
                                }
                            } else {
                            	// Once the record count matches the announced total, the activity
                            	// list is requested next.
                            	this.service.state = RunSyncServiceForCareWatch.SyncState.GetTotalActivityRecords;
                            	this.service.requestActivityList();
                            }
                		} else if (fitnessCode == 4) {
                			// Record layout: signed shorts for steps at 4, distance at 6 and
                			// calories at 8, then a 4-byte time in seconds at 10. Byte 3 is not
                			// read.
                			this.service.retryCount = 0;
                			// Here reconnectCount counts the records received and is passed as
                			// progress below.
                			this.service.reconnectCount++;
                            ActivityRecord2 rec = new ActivityRecord2();
                            byte[] date = Arrays.copyOfRange(buffer, 4, 6);
                            rec.setSteps(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getShort());
                            date = Arrays.copyOfRange(buffer, 6, 8);
                            rec.setDistance(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getShort());
                            date = Arrays.copyOfRange(buffer, 8, 10);
                            rec.setCalories(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN).getShort());
                            date = Arrays.copyOfRange(buffer, 10, 14);
                            rec.setRecordTime(new Date(ByteBuffer.wrap(date).order(ByteOrder.LITTLE_ENDIAN)
                                    .getInt() * 1000L));
                            rec.setSourceName("CareWatch");
                            this.service.fitnessRecords.add(rec);
                            
                            // Acknowledges every fifth record without waiting.
                            this.service.packetCount++;
                            if (this.service.packetCount >= 5) {
                            	this.service.packetCount = 0;
                            	this.service.sendTransmissionEndNoWait();
                            }

                            // Sends the last acknowledgement for a total that is not a multiple of
                            // five. With fitnessTotal 12 and packetCount starting at 0,
                            // acknowledgements go out after records 5, 10 and 12. With a total of
                            // 10 this test is false, and the fifth-record acknowledgement covers
                            // the end.
                            if (this.service.fitnessTotal % 5 != 0 && this.service.fitnessTotal == this.service.fitnessRecords.size()) {
                            	this.service.sendTransmissionEndNoWait();
                            }
                            // Arms the poll 1000 ms after this record so a stalled transfer is
                            // noticed.
                            this.service.fitnessHandler.postDelayed(this.service.fitnessDataTask, 1000);
                            this.service.listener.onSyncProgress("UpdateDailyData", this.service.fitnessTotal, this.service.reconnectCount, 0, 0);
                		} else {
                			this.service.onSyncFailed();
                		}
                	}
                	return;
                case 74:
                	this.service.timeoutHandler.removeCallbacks(this.service.stateDispatchTask);
                	// Command 74 cancels the timeout and checks the upload size whatever the
                	// state.
                	this.service.checkUploadSize();
                	return;
                default:
                	// Unknown commands are ignored, and any pending timeout keeps running.
                	return;
    			}
    		}
        } else if (this.service.retryCount != 0 || this.service.state == RunSyncServiceForCareWatch.SyncState.ConnectionDevice || this.service.state == RunSyncServiceForCareWatch.SyncState.MarkRunActivity || this.service.state == RunSyncServiceForCareWatch.SyncState.StopActivityTransmission || this.service.state == RunSyncServiceForCareWatch.SyncState.End) {
        	return;
        } else {
        	this.service.onSyncFailed();
        }
	}

	/**
	 * Starts a backup file holding only the given buffer. Later appends to the same name extend
	 * it.
	 */
	private void writeBackupFile(String fileName, byte[] buffer) {
		// Check storage path
		if(this.service.storagePath == null){
			// Without a storage path no backup is written, and the sync carries on as usual.
			return;
		}
		
		// Creates the backup directory, with any missing parents, under the storage path.
		File backupDir = new File(this.service.storagePath + File.separator + "backup");
		if(backupDir.exists() == false){
			backupDir.mkdirs();
		}
		
		File backupFile = new File(this.service.storagePath + File.separator + "backup" + File.separator + fileName);
		// Deletes an existing file with the same name, so the new file starts with this buffer
		// only.
		if(backupFile.exists()){
			backupFile.delete();
		}
		
		if(backupFile.exists() == false){
			try {
				backupFile.createNewFile();
				// A failure to create the file is swallowed, so the sync continues without a
				// backup.
				appendBackupData(fileName, buffer);
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Appends the decoded reply bytes (not the hex text) to the named file under the backup
	 * directory.
	 */
	private void appendBackupData(String fileName, byte[] buffer) {
		// Check storage path
		if(this.service.storagePath == null){
			return;
		}
		
		File backupFile = new File(this.service.storagePath + File.separator + "backup" + File.separator + fileName);
		backupFile.exists();
		
		try {
			// Opened in append mode, so earlier replies stay and this buffer follows them.
			// FileOutputStream creates the file if it does not exist yet.
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(backupFile, true));
			bos.write(buffer);
			bos.flush();
			bos.close();
		} catch (IOException e) {
			// Write errors are only printed, and the sync continues.
			e.printStackTrace();
		}
	}
}
