/*
 * Runs the receiving side of a step-by-step sync with a paired device: it rebuilds each reply from
 * one or more fragments in service.logBuilder, then dispatches the finished message on its first
 * byte. Each opcode branch checks the service's current SyncCommand, reads little-endian fields at
 * fixed offsets into records held by the service, cancels the pending command timeout and calls
 * the service method that sends the next request. The order shown by the branches is firmware
 * version, start of transfer, daily fitness totals and records, the activity list, and then per
 * activity its summary, laps, point count and track points. All shared state lives on the
 * RunSyncServiceForXPRO passed in, and raw replies are also written to per-activity or daily files
 * under the service's backup folder.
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

import com.melridor.run.second.ble.sync.RunSyncServiceForXPRO.SyncCommand;
import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.data.ActivityRecord2;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.ui.data.ActivitySummary;
import com.melridor.run.second.ui.data.TrackPoint;
import com.melridor.run.second.ui.data.WorkoutRecord;
import com.melridor.run.second.util.ActivityTypeNames;
import com.melridor.run.second.util.RunUtils;

/**
 * Registered by the sync service; every decision depends on that service's fields, so a broadcast
 * is only meaningful together with the state the service set when it sent the matching request.
 */
class XproSyncReceiver extends BroadcastReceiver {
	/**
	 * Holds the whole state machine (state, indices, handlers, record lists); this receiver reads
	 * and writes its fields directly, so the request methods and these reply branches share one
	 * set of variables.
	 */
	final RunSyncServiceForXPRO service;

	/**
	 * Keeps the owning service so each broadcast can update the same sync session.
	 */
	XproSyncReceiver(RunSyncServiceForXPRO service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// While no sync is active every broadcast, including disconnects, is dropped, so counters
		// and state only change during a session.
		if (!service.syncActive)
			return;

		final String action = intent.getAction();

		// A disconnect only bumps the reconnect counter; no state change or failure is triggered
		// from here.
		if (action.equals("ACTION_DISCONNECT_X_PRO"))
			service.reconnects++;
		else if (action.equals("ACTION_GET_RSSI_X_PRO"))
			handleRssiAction(intent);
		else if (action.equals("ACTION_BATTERY_DATA_X_PRO"))
			handleBatteryAction();
		else if (action.equals("ACTION_DATA_AVAILABLE_X_PRO")) {
			final byte[] data = intent
					.getByteArrayExtra("RECEIVE_RAWDATA");
			final StringBuilder sb = new StringBuilder(data.length);

			for (final byte byteChar : data)
				sb.append(String.format("%02X ", byteChar));

			// Header byte: two bits of packet position, five bits of sequence number
			String binary = RunUtils.formatBinary8(String.format("%02X", data[0]));
			// For a header string such as "01000011", binPkt is "01" and binPkt2 is "00011", which
			// parses to 3; the character at index 2 is never read.
			String binPkt = binary.substring(0, 2);
			String binPkt2 = binary.substring(3, 8);

			boolean isLast = false;

			// "00" marks a message that fits in one packet: the buffer is replaced with this
			// payload (byte 0 skipped) and decoding runs at once.
			if (binPkt.equals("00")) {
				service.logBuilder = new StringBuilder();

				for (int i = 1; i < data.length; i++)
					service.logBuilder.append(String.format("%02X ", data[i]));

				isLast = true;
			} else if (binPkt.equals("01")) {
				service.syncStarted = true;
				service.currentDevice = Integer.parseInt(binPkt2, 2);
				service.logBuilder = new StringBuilder();

				for (int i = 1; i < data.length; i++)
					service.logBuilder.append(String.format("%02X ", data[i]));
			} else if (binPkt.equals("11")) {
				if (service.syncStarted) {
					int seq = Integer.parseInt(binPkt2, 2);

					// Sequence numbers are five bits, so they must rise by exactly one and wrap
					// from 31 to 0; with currentDevice at 5, sequence 6 is accepted while 7 or a
					// repeated 5 is dropped.
					if (seq - service.currentDevice == 1 || (service.currentDevice == 31 && seq == 0)) {
						service.currentDevice = seq;

						for (int i = 1; i < data.length; i++)
							service.logBuilder.append(String.format("%02X ", data[i]));
					}
				}
			} else if (binPkt.equals("10")) {
				if (service.syncStarted) {
					int seq = Integer.parseInt(binPkt2, 2);

					if (seq - service.currentDevice == 1 || (service.currentDevice == 31 && seq == 0)) {
						service.currentDevice = seq;

						for (int i = 1; i < data.length; i++)
							service.logBuilder.append(String.format("%02X ", data[i]));

						isLast = true;
						// Clearing the flag makes any later "11" or "10" fragment be ignored until
						// a new "01" starts another message.
						service.syncStarted = false;
					}
				}
			}

			// Decoding only runs once a whole message is buffered; a partial message just waits
			// for its next broadcast.
			if (isLast) {
				int i;
				// Parses the spaced hex dump as one big number and turns it back into bytes.
				// BigInteger drops leading 0x00 bytes and prepends 0x00 when the first byte is
				// 0x80 or above, so result[0] equals the opcode only when that first byte is
				// between 0x01 and 0x7F. An empty buffer makes the BigInteger constructor throw
				// NumberFormatException.
				byte[] result = new BigInteger(service.logBuilder.toString()
						.replace(" ", ""), 16).toByteArray();

				// The opcode is read unsigned; most branches then also require a matching
				// service.state, so a reply that arrives in another phase is ignored apart from
				// any backup write done before the check.
				int op = result[0] & 0xFF;
				switch (op) {
					// Firmware reply: byte 2 is a status, byte 3 the text length and bytes 4
					// onward the UTF-8 text. A reply of three bytes or fewer is ignored without
					// cancelling the timeout.
					case 14:
						if (service.state == SyncCommand.GetDeviceFirmwareVersion) {
							if (result.length > 3) {
								service.commandHandler.removeCallbacks(service.commandRunnable);
								// The bound keeps the copy inside the array: with 10 bytes the
								// length may be at most 6, copying bytes 4 through 9. A length
								// byte of 0x80 or more reads as negative and is rejected.
								if (result[2] == 1 && result[3] >= 0
										&& result[3] <= result.length - 4) {
									int length = result[3];
									byte[] firmware = new byte[length];
									for (int nIndex = 0; nIndex < firmware.length; nIndex++)
										firmware[nIndex] = result[nIndex + 4];

									try {
										String fVer = new String(firmware, "UTF-8");

										DeviceInfo devInfo = null;
										// Keeps the first stored device info whose product line
										// matches the literal and deletes every later match by MAC
										// address, so a single entry receives the version.
										for (DeviceInfo item : RunUtils.deviceManager
												.getDeviceInfos())
											if (item.getProductLine().equals("GoWatchXPRO")) {
												if (devInfo == null)
													devInfo = item;
												else
													RunUtils.deviceManager.deleteDeviceInfo(item.getMacAddress());
											}

										if (devInfo != null) {
											// The details string is parsed as JSON and only the
											// firmwareVersion key is replaced, so other stored
											// keys survive; details that are not valid JSON throw
											// and land in the catch block.
											JSONObject remark = new JSONObject(devInfo.getDetails());
											remark.put("firmwareVersion", fVer);

											devInfo.setDetails(remark.toString());
											devInfo.setLastSyncTime(new Date());

											RunUtils.deviceManager.saveDeviceInfo(devInfo,
													devInfo.getMacAddress());
										}
									} catch (Exception e) {
										// Any exception while decoding or saving reports a
										// failure, yet the finally block below still requests the
										// step goal.
										service.onSyncFailed();
									} finally {
										// Runs after both success and a caught exception, so the
										// sequence moves on to the step goal either way.
										service.requestStepGoal();
									}
								} else {
									// A status other than 1 or a length that does not fit fails
									// the sync without requesting the step goal.
									service.onSyncFailed();
								}
							}
						}
						break;
					// This reply has no state check: whenever it arrives the timeout is cancelled
					// and the main sync is started.
					case 18:
						service.commandHandler.removeCallbacks(service.commandRunnable);
						service.beginSync();
						break;
					case 49:
						// Activity list reply; byte 2 tells an entry (6) from the end of the list
						// (7). Other sub-codes fall through with no action.
						if (service.state == SyncCommand.GetTotalActivityRecords) {
							if (result.length > 3) {
								switch (result[2] & 0xFF) {
									// An entry must be exactly 9 bytes: bytes 3-6 hold start
									// seconds, byte 7 the type id and byte 8 an index into the
									// type name table. A wrong length is ignored and the timeout
									// stays pending.
									case 6:
										if (result.length == 9) {
											service.commandHandler
													.removeCallbacks(service.commandRunnable);
											byte[] tmp = new byte[4];

											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3];

											ActivityRecord record = new ActivityRecord();
											// getInt is signed, then widened before the
											// multiplication by 1000; bytes 00 E1 F5 05 give
											// 100000000 seconds, i.e. Date(100000000000L).
											long tmpLong = ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											record.setStartTime(RunUtils
													.formatDateTimeGmt(new Date(tmpLong * 1000)));
											record.setTypeId(result[7]);
											// Byte 8 is used as a signed array index, so it must
											// lie within the name table; a value of 0x80 or more
											// is negative and throws.
											record.setTitle(ActivityTypeNames.NAMES[result[8]]);
											record.setOwnerGid(Integer.valueOf(
													RunUtils.getAccountGid(service)).intValue());
											record.setSourceName("GoWatchXPRO");

											service.activityRecords.add(record);

											// Starts a fresh backup file named from this record's
											// start time; the summary, lap and point branches
											// later append to the file named from the same start
											// time, so the two names must stay built the same way.
											saveToBackup(
													RunUtils.buildLogFileName("GoWatchXPRO_", "",
															record.getStartTime()), result);

											// Asks for the next list entry; the list keeps growing
											// until the device answers with sub-code 7.
											service.sendCommandDelayed();
										}
										break;
									// End of the list: the timeout is cancelled and the service
									// moves to the next activity's details.
									case 7:
										service.commandHandler.removeCallbacks(service.commandRunnable);
										service.requestNextActivity();
										break;
								}
							}
						}
						break;
					// Summary reply. It is appended to the current activity's backup before the
					// state check, so every summary reply is logged; activityIndex must point into
					// activityRecords or get() throws.
					case 51:
						appendToBackup(RunUtils.buildLogFileName("GoWatchXPRO_", "",
								service.activityRecords.get(service.activityIndex).getStartTime()), result);

						if (service.state == SyncCommand.GetActivitySummary) {
							if (result.length > 3) {
								// Sub-codes 13, 14, 17, 18 and 25 select different layouts, each
								// with a fixed total length; an unknown sub-code fails the sync,
								// while a known one with the wrong length is ignored. All layouts
								// start with start seconds at byte 3, an int at byte 7 and a float
								// at byte 11.
								switch (result[2] & 0xFF) {
									case 13: // 0D
										// 45-byte layout: after the shared fields it reads an int
										// at 23, floats at 27, 35 and 39, an int at 31 and an
										// unsigned byte at 43; bytes 15-22 and 44 are not read.
										if (result.length == 45) {
											service.commandHandler.removeCallbacks(service.commandRunnable);
											WorkoutRecord record = new WorkoutRecord();
											byte[] tmp;

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3];
											long tmpLong = ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											record.setStartTime(RunUtils.formatDateTimeGmt(new Date(tmpLong * 1000)));

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4];
											record.setDuration(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt());

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4];
											record.setDistance(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat());

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4];
											record.setSteps((float) ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt());

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4];
											// The float is truncated toward zero by the int cast,
											// so 123.9 becomes 123.
											record.setCalories((int) ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat());

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 4];
											record.setElevation(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt());

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4];
											record.setAvgSpeed(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat());

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4
														+ 4];
											record.setMaxSpeed(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat());

											// Masking with 0xFF reads the byte unsigned, so 0xB4
											// gives 180 rather than -76.
											record.setAvgHeartbeats((float) (result[43] & 0xFF));

											// The parsed stats replace those on the current
											// activity, and the next request fetches its laps.
											service.activityRecords.get(service.activityIndex).setStats(record);
											service.requestActivityLap();
										}
										break;
									case 14: // 0E
										// 148-byte layout: six 4-byte fields at 3-26, then three
										// 35-byte summary blocks at 27, 70 and 113, with a
										// start-time and duration pair before the second block
										// (62, 66) and before the third (105, 109); 113 + 35 = 148
										// ends the array exactly.
										if (result.length == 148) {
											service.commandHandler.removeCallbacks(service.commandRunnable);
											WorkoutRecord record = new WorkoutRecord();
											byte[] tmp;

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3];
											long tmpLong = ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											record.setStartTime(RunUtils.formatDateTimeGmt(new Date(tmpLong * 1000)));

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4];
											record.setDuration(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt());

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4];
											record.setDistance(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat());

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4 + 4];
											record.setCalories((int) ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat());

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4 + 4 + 4];
											record.setAvgSpeed(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat());

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4];
											record.setMaxSpeed(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat());

											service.activityRecords.get(service.activityIndex).setStats(record);

											// This first block starts right after the six header
											// fields, at offset 3 + 6 × 4 = 27.
											byte[] summaryData = new byte[35];
											for (i = 0; i < summaryData.length; i++)
												summaryData[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4];
											ActivitySummary sum = service.parseSummary(summaryData);

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 35];

											byte[] durationBuf = new byte[4];
											for (i = 0; i < durationBuf.length; i++)
												durationBuf[i] = result[i
														+ 3
														+ 4
														+ 4
														+ 4
														+ 4
														+ 4
														+ 4
														+ 35
														+ 4];

											// The 243 and 244 subtypes match the lap codes handled
											// in the lap branch below, so these synthetic entries
											// carry the same labels as laps sent individually.
											ActivitySummary sum_1k = new ActivitySummary();

											sum_1k.setSubType(String.valueOf(243));
											long dTime = ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											// Unlike the record start time, lap-style start times
											// go through formatTimeGmt.
											sum_1k.setStartTime(RunUtils.formatTimeGmt(new Date(dTime * 1000)));
											long duration = ByteBuffer
													.wrap(durationBuf)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											sum_1k.setDuration(String.valueOf(duration));
											sum_1k.setLapIndex("0");

											byte[] summaryData_I = new byte[35];
											for (i = 0; i < summaryData_I.length; i++)
												summaryData_I[i] = result[i
														+ 3
														+ 4
														+ 4
														+ 4
														+ 4
														+ 4
														+ 4
														+ 35
														+ 4
														+ 4];
											ActivitySummary sum_I = service.parseSummary(summaryData_I);

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 35 + 4
														+ 4 + 35];

											durationBuf = new byte[4];
											for (i = 0; i < durationBuf.length; i++)
												durationBuf[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4
														+ 35 + 4 + 4 + 35 + 4];

											ActivitySummary sum_I_km = new ActivitySummary();
											sum_I_km.setSubType(String.valueOf(244));
											dTime = ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											sum_I_km.setStartTime(RunUtils.formatTimeGmt(new Date(dTime * 1000)));
											duration = ByteBuffer.wrap(durationBuf)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											sum_I_km.setDuration(String.valueOf(duration));
											sum_I_km.setLapIndex("0");

											byte[] summaryData_II = new byte[35];
											for (i = 0; i < summaryData_II.length; i++)
												summaryData_II[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4
														+ 35 + 4 + 4 + 35 + 4 + 4];
											ActivitySummary sum_II = service.parseSummary(summaryData_II);

											// Five lap entries are appended in a fixed order:
											// block one, the 243 entry, block two, the 244 entry,
											// block three; code reading the lap list by position
											// depends on this order.
											service.activityRecords.get(service.activityIndex).getLaps()
													.add(sum);
											service.activityRecords.get(service.activityIndex).getLaps()
													.add(sum_1k);
											service.activityRecords.get(service.activityIndex).getLaps()
													.add(sum_I);
											service.activityRecords.get(service.activityIndex).getLaps()
													.add(sum_I_km);
											service.activityRecords.get(service.activityIndex).getLaps()
													.add(sum_II);

											service.requestActivityLap();
										}
										break;
									case 17: // 11
										// 47-byte layout: the same fields at the same offsets as
										// the 45-byte one, plus two cadence bytes at 45 and 46;
										// byte 44 is still not read.
										if (result.length == 47) {
											service.commandHandler.removeCallbacks(service.commandRunnable);
											WorkoutRecord record = new WorkoutRecord();
											byte[] tmp;

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3];
											long tmpLong = ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											record.setStartTime(RunUtils.formatDateTimeGmt(new Date(tmpLong * 1000)));

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4];
											record.setDuration(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt());

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4];
											record.setDistance(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat());

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4];
											record.setSteps((float) ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt());

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4];
											record.setCalories((int) ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat());

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 4];
											record.setElevation(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt());

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4];
											record.setAvgSpeed(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat());

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4
														+ 4];
											record.setMaxSpeed(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat());

											record.setAvgHeartbeats((float) (result[43] & 0xFF));
											// Both cadence bytes are read unsigned, giving 0-255.
											record.setAvgCadence(result[45] & 0xFF);
											record.setMaxCadence(result[46] & 0xFF);

											service.activityRecords.get(service.activityIndex).setStats(record);
											service.requestActivityLap();
										}
										break;
									case 18: // 12
										// 154-byte layout: as the 148-byte one but with 37-byte
										// blocks decoded by parseSummaryExtended, at offsets 27,
										// 72 and 117, time and duration pairs at 64/68 and
										// 109/113, and 117 + 37 = 154.
										if (result.length == 154) {
											service.commandHandler.removeCallbacks(service.commandRunnable);
											WorkoutRecord record = new WorkoutRecord();
											byte[] tmp;

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3];

											long tmpLong = ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											record.setStartTime(RunUtils.formatDateTimeGmt(new Date(tmpLong * 1000)));

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4];
											record.setDuration(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt());
											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4];
											record.setDistance(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat());

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4 + 4];
											record.setCalories((int) ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat());

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4 + 4 + 4];
											record.setAvgSpeed(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat());

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4];
											record.setMaxSpeed(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat());

											service.activityRecords.get(service.activityIndex).setStats(record);

											byte[] summaryData = new byte[37];
											for (i = 0; i < summaryData.length; i++)
												summaryData[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4];
											ActivitySummary sum = service.parseSummaryExtended(summaryData);

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 37];

											byte[] durationBuf = new byte[4];
											for (i = 0; i < durationBuf.length; i++)
												durationBuf[i] = result[i
														+ 3
														+ 4
														+ 4
														+ 4
														+ 4
														+ 4
														+ 4
														+ 37
														+ 4];

											ActivitySummary sum_1k = new ActivitySummary();
											sum_1k.setSubType(String.valueOf(243));
											long dTime = ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											sum_1k.setStartTime(RunUtils.formatTimeGmt(new Date(dTime * 1000)));
											long duration = ByteBuffer.wrap(durationBuf)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											sum_1k.setDuration(String.valueOf(duration));
											sum_1k.setLapIndex("0");

											byte[] summaryData_I = new byte[37];
											for (i = 0; i < summaryData_I.length; i++)
												summaryData_I[i] = result[i
														+ 3
														+ 4
														+ 4
														+ 4
														+ 4
														+ 4
														+ 4
														+ 37
														+ 4
														+ 4];
											ActivitySummary sum_I = service.parseSummaryExtended(summaryData_I);

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 37 + 4
														+ 4 + 37];

											durationBuf = new byte[4];
											for (i = 0; i < durationBuf.length; i++)
												durationBuf[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4
														+ 37 + 4 + 4 + 37 + 4];

											ActivitySummary sum_I_km = new ActivitySummary();
											sum_I_km.setSubType(String.valueOf(244));
											dTime = ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											sum_I_km.setStartTime(RunUtils.formatTimeGmt(new Date(dTime * 1000)));
											duration = ByteBuffer.wrap(durationBuf)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											sum_I_km.setDuration(String.valueOf(duration));
											sum_I_km.setLapIndex("0");

											byte[] summaryData_II = new byte[37];
											for (i = 0; i < summaryData_II.length; i++)
												summaryData_II[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4
														+ 37 + 4 + 4 + 37 + 4 + 4];
											ActivitySummary sum_II = service.parseSummaryExtended(summaryData_II);

											service.activityRecords.get(service.activityIndex).getLaps()
													.add(sum);
											service.activityRecords.get(service.activityIndex).getLaps()
													.add(sum_1k);
											service.activityRecords.get(service.activityIndex).getLaps()
													.add(sum_I);
											service.activityRecords.get(service.activityIndex).getLaps()
													.add(sum_I_km);
											service.activityRecords.get(service.activityIndex).getLaps()
													.add(sum_II);

											service.requestActivityLap();
										}
										break;
									case 25: // 19
										// 52-byte swim layout with absolute offsets: floats at 15,
										// 19, 27 and 39; 2-byte values at 23, 25, 35, 43, 45 and
										// 47; single bytes at 49 and 51. Bytes 31-34, 37-38 and 50
										// are not read.
										if (result.length == 52) {
											service.commandHandler.removeCallbacks(service.commandRunnable);

											WorkoutRecord record = new WorkoutRecord();
											byte[] tmp;

											tmp = new byte[4];
											for (i = 0; i < 4; i++)
												tmp[i] = result[i + 3];
											long tmpLong = ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											record.setStartTime(RunUtils.formatDateTimeGmt(new Date(tmpLong * 1000)));

											tmp = new byte[4];
											for (i = 0; i < 4; i++)
												tmp[i] = result[i + 7];
											record.setDuration(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt());

											tmp = new byte[4];
											for (i = 0; i < 4; i++)
												tmp[i] = result[i + 11];
											record.setDistance(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat());

											tmp = new byte[4];
											for (i = 0; i < 4; i++)
												tmp[i] = result[i + 15];
											record.setAvgSpeed(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat());

											tmp = new byte[4];
											for (i = 0; i < 4; i++)
												tmp[i] = result[i + 19];
											record.setMaxSpeed(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat());

											// Copying two bytes into a zeroed 4-byte buffer and
											// reading it little-endian yields the unsigned 16-bit
											// value: 34 12 becomes 34 12 00 00, i.e. 0x1234 =
											// 4660.
											tmp = new byte[4];
											for (i = 0; i < 2; i++)
												tmp[i] = result[i + 23];
											record.getSwimStats().setStrokeCount(
													ByteBuffer.wrap(tmp)
															.order(ByteOrder.LITTLE_ENDIAN)
															.getInt());

											tmp = new byte[4];
											for (i = 0; i < 2; i++)
												tmp[i] = result[i + 25];
											record.getSwimStats().setTotalLaps(
													ByteBuffer.wrap(tmp)
															.order(ByteOrder.LITTLE_ENDIAN)
															.getInt());

											tmp = new byte[4];
											for (i = 0; i < 4; i++)
												tmp[i] = result[i + 27];
											record.setAvgPace(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat());

											tmp = new byte[4];
											for (i = 0; i < 2; i++)
												tmp[i] = result[i + 35];
											record.setPoolLength(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt());

											tmp = new byte[4];
											for (i = 0; i < 4; i++)
												tmp[i] = result[i + 39];
											record.setCalories((int) ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat());

											tmp = new byte[4];
											for (i = 0; i < 2; i++)
												tmp[i] = result[i + 43];
											record.getSwimStats().setAvgSwolf(
													ByteBuffer.wrap(tmp)
															.order(ByteOrder.LITTLE_ENDIAN)
															.getInt());

											tmp = new byte[4];
											for (i = 0; i < 2; i++)
												tmp[i] = result[i + 45];
											record.getSwimStats().setAvgStrokeRate(
													ByteBuffer.wrap(tmp)
															.order(ByteOrder.LITTLE_ENDIAN)
															.getInt());

											tmp = new byte[4];
											for (i = 0; i < 2; i++)
												tmp[i] = result[i + 47];
											record.getSwimStats().setAvgStrokeCount(
													ByteBuffer.wrap(tmp)
															.order(ByteOrder.LITTLE_ENDIAN)
															.getInt());

											// A single byte in a zeroed 4-byte buffer reads as
											// 0-255 in the same way.
											tmp = new byte[4];
											for (i = 0; i < 1; i++)
												tmp[i] = result[i + 49];
											record.setAvgHeartbeats((float) ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt());

											tmp = new byte[4];
											for (i = 0; i < 1; i++)
												tmp[i] = result[i + 51];
											record.getSwimStats().setSwimStroke(
													ByteBuffer.wrap(tmp)
															.order(ByteOrder.LITTLE_ENDIAN)
															.getInt());

											service.activityRecords.get(service.activityIndex).setStats(record);

											service.requestActivityLap();
										}
										break;
									default:
										service.onSyncFailed();
										break;
								}
							}
						}
						break;
					// Lap reply, appended to the activity's backup before any check; it is only
					// decoded while laps are being requested.
					case 53:
						appendToBackup(RunUtils.buildLogFileName("GoWatchXPRO_", "",
								service.activityRecords.get(service.activityIndex).getStartTime()), result);

						if (service.state == SyncCommand.GetActivityLap) {
							if (result.length > 3) {
								// Each lap reply adds one entry and requests the next lap;
								// sub-code 7 ends the list and an unknown sub-code fails the sync.
								switch (result[2] & 0xFF) {
									case 10:
									case 240:
									case 241:
									case 242:
									case 243:
									case 244:
										// 37-byte lap: start seconds at 3, duration at 7, distance
										// at 11, speed at 15, heart rate float at 27 and lap index
										// at 35; bytes 19-26 and 36 are not read.
										if (result.length == 37) {
											service.commandHandler
													.removeCallbacks(service.commandRunnable);
											ActivitySummary sum = new ActivitySummary();

											// Sub-code 10 leaves the subtype unset; 240-244 store
											// the code itself as the subtype.
											if ((result[2] & 0xFF) != 10)
												sum.setSubType(String.valueOf(result[2] & 0xFF));

											byte[] tmp = new byte[4];

											for (int lap = 0; lap < 4; lap++)
												tmp[lap] = result[lap + 3];

											long longTime = ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											sum.setStartTime(RunUtils.formatTimeGmt(new Date(longTime * 1000)));

											tmp = new byte[4];
											for (int lap = 0; lap < 4; lap++)
												tmp[lap] = result[lap + 3 + 4];

											sum.setDuration(String.valueOf(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt()));

											tmp = new byte[4];
											for (int lap = 0; lap < 4; lap++)
												tmp[lap] = result[lap + 3 + 4 + 4];

											sum.setDistance(String.valueOf(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat()));

											tmp = new byte[4];
											for (int lap = 0; lap < 4; lap++)
												tmp[lap] = result[lap + 3 + 4 + 4 + 4];

											sum.setSpeed(String.valueOf(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat()));

											tmp = new byte[4];
											for (int lap = 0; lap < 4; lap++)
												tmp[lap] = result[lap + 3 + 4 + 4 + 4 + 4 + 4 + 4];

											// Heart rate is rounded up and stored as the text of a
											// double, so 142.3 becomes "143.0".
											sum.setAvgHeartbeats(String.valueOf(Math.ceil(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat())));

											// The lap index byte is signed here, so 0x80 and above
											// appear as negative text.
											sum.setLapIndex(String.valueOf(result[35]));

											service.activityRecords.get(service.activityIndex).getLaps()
													.add(sum);
											service.sendCommandDelayed();
										}
										break;
									case 26: // 1A
										// 36-byte swim lap: start, duration, distance, 16-bit
										// stroke and lap counts at 15 and 17, speed at 19, heart
										// rate float at 23, 16-bit values at 29 and 31, lap index
										// at 33 and stroke byte at 35; bytes 27-28 and 34 are not
										// read.
										if (result.length == 36) {
											service.commandHandler.removeCallbacks(service.commandRunnable);
											ActivitySummary sum = new ActivitySummary();

											byte[] buffer = new byte[4];

											for (int lap = 0; lap < 4; lap++)
												buffer[lap] = result[lap + 3];

											long longTime = ByteBuffer.wrap(buffer)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											sum.setStartTime(RunUtils.formatTimeGmt(new Date(longTime * 1000)));

											buffer = new byte[4];
											for (int lap = 0; lap < 4; lap++)
												buffer[lap] = result[lap + 7];

											sum.setDuration(String.valueOf(ByteBuffer.wrap(buffer)
													.order(ByteOrder.LITTLE_ENDIAN).getInt()));

											buffer = new byte[4];
											for (int lap = 0; lap < 4; lap++)
												buffer[lap] = result[lap + 11];

											sum.setDistance(String.valueOf(ByteBuffer.wrap(buffer)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat()));

											buffer = new byte[4];
											for (int lap = 0; lap < 2; lap++)
												buffer[lap] = result[lap + 15];

											sum.getSwimStats().setStrokeCount(
													ByteBuffer.wrap(buffer)
															.order(ByteOrder.LITTLE_ENDIAN)
															.getInt());

											buffer = new byte[4];
											for (int lap = 0; lap < 2; lap++)
												buffer[lap] = result[lap + 17];

											sum.getSwimStats().setTotalLaps(
													ByteBuffer.wrap(buffer)
															.order(ByteOrder.LITTLE_ENDIAN)
															.getInt());

											buffer = new byte[4];
											for (int lap = 0; lap < 4; lap++)
												buffer[lap] = result[lap + 19];

											sum.setSpeed(String.valueOf(ByteBuffer.wrap(buffer)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat()));

											buffer = new byte[4];
											for (int lap = 0; lap < 4; lap++)
												buffer[lap] = result[lap + 23];

											// Unlike the other lap forms, this heart rate is
											// stored without rounding, e.g. "142.3".
											sum.setAvgHeartbeats(String.valueOf(ByteBuffer.wrap(buffer)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat()));

											buffer = new byte[4];
											for (int lap = 0; lap < 2; lap++)
												buffer[lap] = result[lap + 29];

											sum.getSwimStats().setAvgSwolf(
													ByteBuffer.wrap(buffer)
															.order(ByteOrder.LITTLE_ENDIAN)
															.getInt());

											buffer = new byte[4];
											for (int lap = 0; lap < 2; lap++)
												buffer[lap] = result[lap + 31];

											sum.getSwimStats().setAvgStrokeRate(
													ByteBuffer.wrap(buffer)
															.order(ByteOrder.LITTLE_ENDIAN)
															.getInt());

											buffer = new byte[4];
											for (int lap = 0; lap < 1; lap++)
												buffer[lap] = result[lap + 33];

											sum.setLapIndex(String.valueOf(ByteBuffer.wrap(buffer)
													.order(ByteOrder.LITTLE_ENDIAN).getInt()));

											buffer = new byte[4];
											for (int lap = 0; lap < 1; lap++)
												buffer[lap] = result[lap + 35];

											sum.getSwimStats().setSwimStroke(
													ByteBuffer.wrap(buffer)
															.order(ByteOrder.LITTLE_ENDIAN)
															.getInt());

											service.activityRecords.get(service.activityIndex).getLaps()
													.add(sum);
											service.sendCommandDelayed();
										}
										break;
									case 19:
									case 20:
									case 21:
									case 22:
									case 23:
									case 24:
										// 39-byte lap with cadence: the same offsets as the
										// 37-byte form, plus cadence bytes at 37 and 38, which are
										// stored signed.
										if (result.length == 39) {
											service.commandHandler.removeCallbacks(service.commandRunnable);
											ActivitySummary sum = new ActivitySummary();

											// Sub-codes 20-24 map to subtypes 240-244 so these
											// laps carry the same labels as the 37-byte form; 19
											// stays unset like 10.
											switch (result[2] & 0xFF) {
												case 20:
													sum.setSubType(String.valueOf(240));
													break;
												case 21:
													sum.setSubType(String.valueOf(241));
													break;
												case 22:
													sum.setSubType(String.valueOf(242));
													break;
												case 23:
													sum.setSubType(String.valueOf(243));
													break;
												case 24:
													sum.setSubType(String.valueOf(244));
													break;
											}

											byte[] tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3];

											long longTime = ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											sum.setStartTime(RunUtils.formatTimeGmt(new Date(longTime * 1000)));

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4];

											sum.setDuration(String.valueOf(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt()));

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4];

											sum.setDistance(String.valueOf(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat()));

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4 + 4];

											sum.setSpeed(String.valueOf(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat()));

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4];

											sum.setAvgHeartbeats(String.valueOf(Math.ceil(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat())));

											sum.setLapIndex(String.valueOf(result[35]));
											sum.setAvgCadence(String.valueOf(result[37]));
											sum.setMaxCadence(String.valueOf(result[38]));

											service.activityRecords.get(service.activityIndex).getLaps()
													.add(sum);
											service.sendCommandDelayed();
										}
										break;
									// End of laps: the timeout is cancelled and the point count
									// for this activity is requested next.
									case 7: // 07
										service.commandHandler.removeCallbacks(service.commandRunnable);
										service.requestNmeaRecords();
										break;
									default:
										service.onSyncFailed();
										break;
								}
							}
						}
						break;
					// Point-count reply, logged before the state check; it must be exactly 7
					// bytes, with a signed 4-byte count at byte 3.
					case 55:
						appendToBackup(RunUtils.buildLogFileName("GoWatchXPRO_", "",
								service.activityRecords.get(service.activityIndex).getStartTime()), result);

						if (service.state == SyncCommand.GetTotalActivityNmeaRrcords) {
							if (result.length == 7) {
								service.commandHandler.removeCallbacks(service.commandRunnable);

								byte[] tmp = new byte[4];
								for (i = 0; i < tmp.length; i++)
									tmp[i] = result[i + 3];

								service.activityRecords.get(service.activityIndex).setNmeaCount(
										ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN)
												.getInt());

								// With the count stored, the service starts requesting the
								// activity's track points.
								service.requestNmeaData();
							}
						}
						break;
					case 57:
						// Only the start-of-transfer step accepts this reply; byte 2 equal to 1
						// means accepted, any other value fails the sync.
						if (service.state == SyncCommand.StartActivityTransmission) {
							service.commandHandler.removeCallbacks(service.commandRunnable);
							if (result[2] == 1) {
								// Setting the state before the request lets the totals reply
								// (opcode 68) pass its own state check.
								service.state = SyncCommand.GetTotalFitnessData;
								service.requestFitnessTotal();
							} else {
								service.onSyncFailed();
							}
						}
						break;
					// No state check: this reply always cancels the timeout and moves on to
					// fetching cloud data.
					case 59:
						service.commandHandler.removeCallbacks(service.commandRunnable);
						service.fetchCloudData();
						break;
					case 61:
						// Backup writes are skipped when activityIndex is 0, so only points of
						// later activities are logged.
						if (service.activityIndex > 0)
							appendToBackup(RunUtils.buildLogFileName("GoWatchXPRO_", "",
									service.activityRecords.get(service.activityIndex).getStartTime()), result);

						if (service.state == SyncCommand.GetActivityNmeaData) {
							if (result.length > 3) {
								switch (result[2] & 0xFF) {
									case 12:
									case 245:
									case 246:
									case 247:
									case 248:
									case 249:
										// A 36-byte point: latitude and longitude ints at 3 and 7,
										// time at 11, altitude and pressure floats at 15 and 19,
										// speed at 23, a 2-byte value at 25, heart rate at 27,
										// status at 28, step rate at 29, and 3-byte cadence and
										// stride at 30 and 33; byte 35 is not read.
										if (result.length == 36) {
											// Points use their own timeout on nmeaHandler;
											// cancelling it and clearing connectAttempts records
											// that the point stream is still alive.
											service.nmeaHandler.removeCallbacks(service.nmeaRunnable);
											service.connectAttempts = 0;

											int resIndex = 3;
											TrackPoint point = new TrackPoint();
											byte[] nLat = new byte[4];
											for (i = 0; i < nLat.length; i++)
												nLat[i] = result[i + resIndex];

											resIndex += 4;
											byte[] nLng = new byte[4];
											for (i = 0; i < nLng.length; i++)
												nLng[i] = result[i + resIndex];

											resIndex += 4;
											byte[] nTime = new byte[4];
											for (i = 0; i < nTime.length; i++)
												nTime[i] = result[i + resIndex];
											resIndex += 4;

											byte[] nAlt = new byte[4];
											for (i = 0; i < nAlt.length; i++)
												nAlt[i] = result[i + resIndex];
											resIndex += 4;

											byte[] nBar = new byte[4];
											for (i = 0; i < nBar.length; i++)
												nBar[i] = result[i + resIndex];
											resIndex += 4;

											byte[] nSpeed = new byte[2];
											for (i = 0; i < nSpeed.length; i++)
												nSpeed[i] = result[i + resIndex];
											resIndex += 2;

											byte[] nHeading = new byte[2];
											for (i = 0; i < nHeading.length; i++)
												nHeading[i] = result[i + resIndex];

											byte bHr = result[27];

											// Upper two bits: fix status, lower six bits: satellite count
											String statusBits = RunUtils.formatBinary8(String.format("%02X",
													result[28]));
											// Each part is padded back to eight characters before
											// parsing; for a status string "11000111" the fix is 3
											// and the satellite count 7.
											String fixBits = "000000" + statusBits.substring(0, 2);
											String satelliteBits = "00" + statusBits.substring(2, 8);
											int fixStatus = Integer.parseInt(fixBits, 2);
											int satellites = Integer.parseInt(satelliteBits, 2);

											byte bStepRate = result[29];

											resIndex = 30;

											// Only three bytes are copied, so the top byte stays
											// zero and the 24-bit value reads unsigned, e.g. 10 27
											// 00 gives 10000.
											byte[] nCadence = new byte[4];
											for (i = 0; i < nCadence.length - 1; i++)
												nCadence[i] = result[i + resIndex];
											resIndex += 3;

											byte[] nStride = new byte[4];
											for (i = 0; i < nStride.length - 1; i++)
												nStride[i] = result[i + resIndex];

											point.setValid(fixStatus);
											// Coordinates are fixed-point millionths: 12345678
											// becomes 12.345678; X takes latitude and Y longitude.
											point.setY(ByteBuffer.wrap(nLng)
													.order(ByteOrder.LITTLE_ENDIAN).getInt() / 1000000.0d);
											point.setX(ByteBuffer.wrap(nLat)
													.order(ByteOrder.LITTLE_ENDIAN).getInt() / 1000000.0d);

											point.setType(200);

											point.setTimestamp(ByteBuffer.wrap(nTime)
													.order(ByteOrder.LITTLE_ENDIAN).getInt());

											point.setElevation(ByteBuffer.wrap(nAlt)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat());
											point.setAscent(0.0f);

											point.setPressure(ByteBuffer.wrap(nBar)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat());

											point.setCadence(ByteBuffer.wrap(nCadence)
													.order(ByteOrder.LITTLE_ENDIAN).getInt());

											point.setHeartRate(bHr & 0xFF);

											point.setStride((float) ByteBuffer.wrap(nStride)
													.order(ByteOrder.LITTLE_ENDIAN).getInt());
											point.setVerticalSpeed(0.0f);
											point.setPower(0.0f);
											point.setSatelliteCount(satellites);

											// For sub-code 12 the lap number comes from the 2-byte
											// value at offset 25; for 245-249 the sub-code itself
											// is stored as the lap.
											if ((result[2] & 0xFF) == 12)
												point.setLap(ByteBuffer.wrap(nHeading)
														.order(ByteOrder.LITTLE_ENDIAN).getShort());
											else
												point.setLap(result[2] & 0xFF);

											// Speed is a signed 16-bit count of hundredths, so 250
											// becomes 2.5.
											point.setSpeed((float) (ByteBuffer.wrap(nSpeed)
													.order(ByteOrder.LITTLE_ENDIAN).getShort() / 100.0));

											point.setStepCadence((float) (bStepRate & 0xFF));

											service.activityRecords.get(service.activityIndex).getTrack()
													.getPoints().add(point);

											// Reports progress as the total number of activities,
											// the 1-based current activity and three times the
											// points collected so far.
											service.listener.onEvent("UpdateNmea", service.activityRecords
															.size(), (service.activityIndex + 1),
													0, (service.activityRecords.get(service.activityIndex)
															.getTrack().getPoints().size() * 3));

											// After every fifth point the counter resets and
											// sendFinalCommand is called.
											service.nmeaRetryCount++;
											if (service.nmeaRetryCount >= 5) {
												service.nmeaRetryCount = 0;
												service.sendFinalCommand();
											}

											// Re-arms the point timeout for 1000 ms; the next
											// point cancels it again at the top of this branch.
											service.nmeaHandler.postDelayed(service.nmeaRunnable, 1000);
										}
										break;
									// End of points: the current activity is finished by the
									// service.
									case 7:
										service.finishActivity();
										break;
									default:
										service.onSyncFailed();
										break;
								}
							}
						}
						break;
					// Stop reply: ignored unless a stop was requested; otherwise the sync
					// completes.
					case 63:
						if (service.state != SyncCommand.StopActivityTransmission)
							break;
						service.commandHandler.removeCallbacks(service.commandRunnable);
						service.onSyncComplete();
						break;
					// Mark reply: only accepted while marking activities, and then moves to the
					// next one.
					case 66:
						if (service.state != SyncCommand.MarkRunActivity)
							break;
						service.commandHandler.removeCallbacks(service.commandRunnable);
						service.nextMarkRunActivity();
						break;
					// Daily totals reply. The local-time stamp becomes the daily backup file name;
					// the record replies (opcode 70) append to it, so this reply must come first
					// in a session.
					case 68:
						service.lastStatus = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								.format(new Date());

						saveToBackup(
								RunUtils.buildLogFileName("GoWatchXPRO_", "Daily_Data_",
										service.lastStatus), result);

						if (service.state == SyncCommand.GetTotalFitnessData) {
							// Exactly 7 bytes; the record count is three little-endian bytes at
							// offset 3 read as unsigned, so 2C 01 00 gives 300.
							if (result.length == 7) {
								service.commandHandler.removeCallbacks(service.commandRunnable);
								byte[] tmp = new byte[4];

								for (i = 0; i < tmp.length - 1; i++)
									tmp[i] = result[i + 3];

								service.recordIndex = ByteBuffer.wrap(tmp)
										.order(ByteOrder.LITTLE_ENDIAN).getInt();
								// Switching to GetFitnessData with a zero counter lets the record
								// replies pass their state check and count from the start.
								service.state = SyncCommand.GetFitnessData;
								service.pendingCount = 0;

								service.requestFitnessData();

								service.listener.onEvent("UpdateDailyData", service.recordIndex,
										0, 0, 0);
							}
						}
						break;
					// Daily record reply, appended to the file begun by the totals reply before
					// the state check.
					case 70:
						appendToBackup(
								RunUtils.buildLogFileName("GoWatchXPRO_", "Daily_Data_",
										service.lastStatus), result);

						if (service.state == SyncCommand.GetFitnessData) {
							if (result.length > 3) {
								// The per-record timeout is cancelled for every sub-code,
								// including the end and failure codes.
								service.fitnessHandler.removeCallbacks(service.fitnessRunnable);

								switch (result[2] & 0xFF) {
									// Sub-code 4 carries one record: signed 16-bit values at 4, 6
									// and 8 (steps, calories, distance) and start seconds at
									// 10-13; byte 3 is not read. Values above 32767 come out
									// negative.
									case 4:
										service.connectAttempts = 0;
										service.pendingCount++;

										ActivityRecord2 record = new ActivityRecord2();

										byte[] activeCal = new byte[2];
										for (i = 0; i < activeCal.length; i++)
											activeCal[i] = result[i + 4];

										record.setSteps(ByteBuffer.wrap(activeCal)
												.order(ByteOrder.LITTLE_ENDIAN).getShort());

										byte[] activeDays = new byte[2];
										for (i = 0; i < activeDays.length; i++)
											activeDays[i] = result[i + 4 + 2];

										record.setCalories(ByteBuffer.wrap(activeDays)
												.order(ByteOrder.LITTLE_ENDIAN).getShort());

										byte[] backCal = new byte[2];
										for (i = 0; i < backCal.length; i++)
											backCal[i] = result[i + 4 + 2 + 2];

										record.setDistance(ByteBuffer.wrap(backCal)
												.order(ByteOrder.LITTLE_ENDIAN).getShort());

										byte[] timeStamp = new byte[4];
										for (i = 0; i < timeStamp.length; i++)
											timeStamp[i] = result[i + 4 + 2 + 2 + 2];

										// Multiplying by 1000L keeps the millisecond product in
										// long arithmetic.
										record.setRecordTime(new Date(ByteBuffer.wrap(timeStamp)
												.order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L));

										record.setSourceName("GoWatchXPRO");

										service.pendingRecords.add(record);

										// Every fifth record calls sendFinalCommandNoWait and
										// resets the counter.
										service.lapCount++;
										if (service.lapCount >= 5) {
											service.lapCount = 0;
											service.sendFinalCommandNoWait();
										}

										// Handles a final batch of fewer than five: with a count
										// of 12, records 5 and 10 trigger the call above, and this
										// check triggers it again once pendingRecords holds 12.
										if (service.recordIndex % 5 != 0) {
											if (service.recordIndex == service.pendingRecords.size()) {
												service.sendFinalCommandNoWait();
											}
										}

										// Re-arms the record timeout for 1000 ms, cancelled again
										// when the next reply arrives.
										service.fitnessHandler.postDelayed(service.fitnessRunnable, 1000);

										service.listener.onEvent("UpdateDailyData", service.recordIndex,
												service.pendingCount, 0, 0);
										break;
									case 3:
										service.onSyncFailed();
										break;
									// End of records: if fewer records arrived than the announced
									// count, the records are requested again; otherwise the
									// activity list is requested next.
									case 7:
										if (service.recordIndex != service.pendingRecords.size()) {
											// The counter is checked before it is increased, so
											// retries happen at values 0 through 3, four in all,
											// before the sync fails.
											if (service.reconnectCount <= 3) {
												service.reconnectCount++;

												service.state = SyncCommand.GetFitnessData;
												service.pendingCount = 0;

												service.requestFitnessData();
											} else {
												service.onSyncFailed();
											}
										} else {
											service.state = SyncCommand.GetTotalActivityRecords;
											service.requestActivityRecords();
										}
										break;
									default:
										service.onSyncFailed();
										break;
								}
							}
						}
						break;
					// No state check: this reply always cancels the timeout and completes the
					// sync.
					case 74:
						service.commandHandler.removeCallbacks(service.commandRunnable);
						service.onSyncComplete();
						break;
				}
			}
		} else if (service.connectAttempts == 0
				&& service.state != SyncCommand.ConnectionDevice
				&& service.state != SyncCommand.MarkRunActivity
				&& service.state != SyncCommand.StopActivityTransmission
				&& service.state != SyncCommand.End) {
			// Reached for any broadcast action other than the four handled above; it fails the
			// sync only when connectAttempts is 0 and the state is not one of the four listed.
			service.onSyncFailed();
		}
	}

	/**
	 * Handles a signal-strength reading, which is only acted on while service.fitnessPending is
	 * set.
	 */
	private void handleRssiAction(Intent intent) {
		if (!service.fitnessPending) {
			return;
		}
		// Clearing the flag first means only the first reading after it is set is used; later
		// readings return early.
		service.fitnessPending = false;

		// A missing extra gives -999, which fails the check below and so fails the sync.
		final int rssi = intent.getIntExtra("RECEIVE_RSSI", -999);
		// A reading of -75 with 3 earlier attempts raises the count to 4 and retries; -95, or more
		// than 10 attempts, fails the sync.
		if (rssi > -90 && service.connectAttempts <= 10) {
			service.connectAttempts++;
			// Only a sync stuck in the record phase restarts from the totals request; in any other
			// state the attempt is only counted.
			if (service.state == SyncCommand.GetFitnessData) {
				service.state = SyncCommand.GetTotalFitnessData;
				service.requestFitnessTotal();
			}
		} else {
			service.onSyncFailed();
		}
	}

	/**
	 * Battery data cancels the finish timeout in every state, but only during the connection step
	 * does it move the session on.
	 */
	private void handleBatteryAction() {
		service.finishHandler.removeCallbacks(service.finishRunnable);
		if (service.state != SyncCommand.ConnectionDevice)
			return;
		service.finishHandler.removeCallbacks(service.finishRunnable);
		// Sets the service's static sequence counter to 2 before the next request is sent.
		RunSyncServiceForXPRO.sequence = 2;
		service.requestCookie();
	}

	/**
	 * Starts a backup file from scratch: an existing file with the name is deleted so the message
	 * replaces the old content. Nothing is written when storagePath is null.
	 */
	private void saveToBackup(String sFileName, byte[] sMessage) {
		if (service.storagePath != null) {
			// Creates the backup folder on first use so the append below has a directory to write
			// into.
			File file = new File(service.storagePath + File.separator + "backup");
			if (!file.exists()) {
				file.mkdirs();
			}

			file = new File(service.storagePath + File.separator + "backup"
					+ File.separator + sFileName);
			if (file.exists()) {
				file.delete();
			}

			if (!file.exists()) {
				try {
					// The message is written through the append path; an IOException from file
					// creation is ignored and nothing is written.
					file.createNewFile();

					appendToBackup(sFileName, sMessage);
				} catch (IOException e) {

				}
			}
		}
	}

	/**
	 * Appends raw reply bytes to a named file in the backup folder; nothing happens when
	 * storagePath is null.
	 */
	private void appendToBackup(String sFileName, byte[] message) {
		if (service.storagePath != null) {
			File file = new File(service.storagePath + File.separator + "backup"
					+ File.separator + sFileName);
			file.exists();

			BufferedOutputStream bos = null;
			try {
				// Append mode keeps earlier replies in the file; FileOutputStream creates the file
				// if it does not exist yet.
				bos = new BufferedOutputStream(new FileOutputStream(file, true));
				bos.write(message);
				bos.flush();
				bos.close();
			} catch (IOException e) {
				// Write errors, including a missing backup folder, are only printed, so a logging
				// failure never stops the sync.
				e.printStackTrace();
			}
		}
	}

}
