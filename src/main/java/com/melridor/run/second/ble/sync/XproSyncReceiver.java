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

class XproSyncReceiver extends BroadcastReceiver {
	final RunSyncServiceForXPRO service;

	XproSyncReceiver(RunSyncServiceForXPRO service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!service.receiverActive)
			return;

		final String action = intent.getAction();

		if (action.equals("ACTION_DISCONNECT_X_PRO"))
			service.disconnectCount++;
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
			String binPkt = binary.substring(0, 2);
			String binPkt2 = binary.substring(3, 8);

			boolean isLast = false;

			if (binPkt.equals("00")) {
				service.rawBuffer = new StringBuilder();

				for (int i = 1; i < data.length; i++)
					service.rawBuffer.append(String.format("%02X ", data[i]));

				isLast = true;
			} else if (binPkt.equals("01")) {
				service.multiPacket = true;
				service.lastSeq = Integer.parseInt(binPkt2, 2);
				service.rawBuffer = new StringBuilder();

				for (int i = 1; i < data.length; i++)
					service.rawBuffer.append(String.format("%02X ", data[i]));
			} else if (binPkt.equals("11")) {
				if (service.multiPacket) {
					int seq = Integer.parseInt(binPkt2, 2);

					if (seq - service.lastSeq == 1 || (service.lastSeq == 31 && seq == 0)) {
						service.lastSeq = seq;

						for (int i = 1; i < data.length; i++)
							service.rawBuffer.append(String.format("%02X ", data[i]));
					}
				}
			} else if (binPkt.equals("10")) {
				if (service.multiPacket) {
					int seq = Integer.parseInt(binPkt2, 2);

					if (seq - service.lastSeq == 1 || (service.lastSeq == 31 && seq == 0)) {
						service.lastSeq = seq;

						for (int i = 1; i < data.length; i++)
							service.rawBuffer.append(String.format("%02X ", data[i]));

						isLast = true;
						service.multiPacket = false;
					}
				}
			}

			if (isLast) {
				int i;
				byte[] result = new BigInteger(service.rawBuffer.toString()
						.replace(" ", ""), 16).toByteArray();

				int op = result[0] & 0xFF;
				switch (op) {
					case 14:
						if (service.command == SyncCommand.GetDeviceFirmwareVersion) {
							if (result.length > 3) {
								service.timeoutHandler.removeCallbacks(service.timeoutTask);
								if (result[2] == 1 && result[3] >= 0
										&& result[3] <= result.length - 4) {
									int length = result[3];
									byte[] firmware = new byte[length];
									for (int nIndex = 0; nIndex < firmware.length; nIndex++)
										firmware[nIndex] = result[nIndex + 4];

									try {
										String fVer = new String(firmware, "UTF-8");

										DeviceInfo devInfo = null;
										for (DeviceInfo item : RunUtils.deviceManager
												.getAllDevices())
											if (item.getDeviceName().equals("GoWatchXPRO")) {
												if (devInfo == null)
													devInfo = item;
												else
													RunUtils.deviceManager.removeDevice(item.getDeviceId());
											}

										if (devInfo != null) {
											JSONObject remark = new JSONObject(devInfo.getRemark());
											remark.put("firmwareVersion", fVer);

											devInfo.setRemark(remark.toString());
											devInfo.setUpdateTime(new Date());

											RunUtils.deviceManager.updateDevice(devInfo,
													devInfo.getDeviceId());
										}
									} catch (Exception e) {
										service.handleError();
									} finally {
										service.onFirmwareFinished();
									}
								} else {
									service.handleError();
								}
							}
						}
						break;
					case 18:
						service.timeoutHandler.removeCallbacks(service.timeoutTask);
						service.onInvalidAck();
						break;
					case 49:
						if (service.command == SyncCommand.GetTotalActivityRecords) {
							if (result.length > 3) {
								switch (result[2] & 0xFF) {
									case 6:
										if (result.length == 9) {
											service.timeoutHandler
													.removeCallbacks(service.timeoutTask);
											byte[] tmp = new byte[4];

											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3];

											ActivityRecord record = new ActivityRecord();
											long tmpLong = ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											record.setStartTime(RunUtils
													.formatDateTimeGmt(new Date(tmpLong * 1000)));
											record.setType(result[7]);
											record.setActivityName(ActivityTypeNames.NAMES[result[8]]);
											record.setMemberId(Integer.valueOf(
													RunUtils.getAccountGid(service)).intValue());
											record.setDeviceName("GoWatchXPRO");

											service.records.add(record);

											saveToBackup(
													RunUtils.buildLogFileName("GoWatchXPRO_", "",
															record.getLogKey()), result);

											service.requestNextActivity();
										}
										break;
									case 7:
										service.timeoutHandler.removeCallbacks(service.timeoutTask);
										service.finishActivityRecords();
										break;
								}
							}
						}
						break;
					case 51:
						appendToBackup(RunUtils.buildLogFileName("GoWatchXPRO_", "",
								service.records.get(service.recordIndex).getLogKey()), result);

						if (service.command == SyncCommand.GetActivitySummary) {
							if (result.length > 3) {
								switch (result[2] & 0xFF) {
									case 13: // 0D
										if (result.length == 45) {
											service.timeoutHandler.removeCallbacks(service.timeoutTask);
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

											record.setAvgHeartRate((float) (result[43] & 0xFF));

											service.records.get(service.recordIndex).addWorkout(record);
											service.onActivityStored();
										}
										break;
									case 14: // 0E
										if (result.length == 148) {
											service.timeoutHandler.removeCallbacks(service.timeoutTask);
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

											service.records.get(service.recordIndex).addWorkout(record);

											byte[] summaryData = new byte[35];
											for (i = 0; i < summaryData.length; i++)
												summaryData[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4];
											ActivitySummary sum = service.parseStatsV1(summaryData);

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

											ActivitySummary sum_1k = new ActivitySummary();

											sum_1k.setLapType(String.valueOf(243));
											long dTime = ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											sum_1k.setTime(RunUtils.formatTimeGmt(new Date(dTime * 1000)));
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
											ActivitySummary sum_I = service.parseStatsV1(summaryData_I);

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 35 + 4
														+ 4 + 35];

											durationBuf = new byte[4];
											for (i = 0; i < durationBuf.length; i++)
												durationBuf[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4
														+ 35 + 4 + 4 + 35 + 4];

											ActivitySummary sum_I_km = new ActivitySummary();
											sum_I_km.setLapType(String.valueOf(244));
											dTime = ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											sum_I_km.setTime(RunUtils.formatTimeGmt(new Date(dTime * 1000)));
											duration = ByteBuffer.wrap(durationBuf)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											sum_I_km.setDuration(String.valueOf(duration));
											sum_I_km.setLapIndex("0");

											byte[] summaryData_II = new byte[35];
											for (i = 0; i < summaryData_II.length; i++)
												summaryData_II[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4
														+ 35 + 4 + 4 + 35 + 4 + 4];
											ActivitySummary sum_II = service.parseStatsV1(summaryData_II);

											service.records.get(service.recordIndex).getSummaries()
													.add(sum);
											service.records.get(service.recordIndex).getSummaries()
													.add(sum_1k);
											service.records.get(service.recordIndex).getSummaries()
													.add(sum_I);
											service.records.get(service.recordIndex).getSummaries()
													.add(sum_I_km);
											service.records.get(service.recordIndex).getSummaries()
													.add(sum_II);

											service.onActivityStored();
										}
										break;
									case 17: // 11
										if (result.length == 47) {
											service.timeoutHandler.removeCallbacks(service.timeoutTask);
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

											record.setAvgHeartRate((float) (result[43] & 0xFF));
											record.setAvgCadence(result[45] & 0xFF);
											record.setMaxCadence(result[46] & 0xFF);

											service.records.get(service.recordIndex).addWorkout(record);
											service.onActivityStored();
										}
										break;
									case 18: // 12
										if (result.length == 154) {
											service.timeoutHandler.removeCallbacks(service.timeoutTask);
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

											service.records.get(service.recordIndex).addWorkout(record);

											byte[] summaryData = new byte[37];
											for (i = 0; i < summaryData.length; i++)
												summaryData[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4];
											ActivitySummary sum = service
													.parseStatsV2(summaryData);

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
											sum_1k.setLapType(String.valueOf(243));
											long dTime = ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											sum_1k.setTime(RunUtils.formatTimeGmt(new Date(dTime * 1000)));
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
											ActivitySummary sum_I = service
													.parseStatsV2(summaryData_I);

											tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4 + 37 + 4
														+ 4 + 37];

											durationBuf = new byte[4];
											for (i = 0; i < durationBuf.length; i++)
												durationBuf[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4
														+ 37 + 4 + 4 + 37 + 4];

											ActivitySummary sum_I_km = new ActivitySummary();
											sum_I_km.setLapType(String.valueOf(244));
											dTime = ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											sum_I_km.setTime(RunUtils.formatTimeGmt(new Date(dTime * 1000)));
											duration = ByteBuffer.wrap(durationBuf)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											sum_I_km.setDuration(String.valueOf(duration));
											sum_I_km.setLapIndex("0");

											byte[] summaryData_II = new byte[37];
											for (i = 0; i < summaryData_II.length; i++)
												summaryData_II[i] = result[i + 3 + 4 + 4 + 4 + 4 + 4 + 4
														+ 37 + 4 + 4 + 37 + 4 + 4];
											ActivitySummary sum_II = service
													.parseStatsV2(summaryData_II);

											service.records.get(service.recordIndex).getSummaries()
													.add(sum);
											service.records.get(service.recordIndex).getSummaries()
													.add(sum_1k);
											service.records.get(service.recordIndex).getSummaries()
													.add(sum_I);
											service.records.get(service.recordIndex).getSummaries()
													.add(sum_I_km);
											service.records.get(service.recordIndex).getSummaries()
													.add(sum_II);

											service.onActivityStored();
										}
										break;
									case 25: // 19
										if (result.length == 52) {
											service.timeoutHandler.removeCallbacks(service.timeoutTask);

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

											tmp = new byte[4];
											for (i = 0; i < 2; i++)
												tmp[i] = result[i + 23];
											record.getSwimStats().setTotalStrokes(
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
											record.getSwimStats().setAvgStrokes(
													ByteBuffer.wrap(tmp)
															.order(ByteOrder.LITTLE_ENDIAN)
															.getInt());

											tmp = new byte[4];
											for (i = 0; i < 1; i++)
												tmp[i] = result[i + 49];
											record.setAvgHeartRate((float) ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt());

											tmp = new byte[4];
											for (i = 0; i < 1; i++)
												tmp[i] = result[i + 51];
											record.getSwimStats().setStrokeStyle(
													ByteBuffer.wrap(tmp)
															.order(ByteOrder.LITTLE_ENDIAN)
															.getInt());

											service.records.get(service.recordIndex).addWorkout(record);

											service.onActivityStored();
										}
										break;
									default:
										service.handleError();
										break;
								}
							}
						}
						break;
					case 53:
						appendToBackup(RunUtils.buildLogFileName("GoWatchXPRO_", "",
								service.records.get(service.recordIndex).getLogKey()), result);

						if (service.command == SyncCommand.GetActivityLap) {
							if (result.length > 3) {
								switch (result[2] & 0xFF) {
									case 10:
									case 240:
									case 241:
									case 242:
									case 243:
									case 244:
										if (result.length == 37) {
											service.timeoutHandler
													.removeCallbacks(service.timeoutTask);
											ActivitySummary sum = new ActivitySummary();

											if ((result[2] & 0xFF) != 10)
												sum.setLapType(String.valueOf(result[2] & 0xFF));

											byte[] tmp = new byte[4];

											for (int lap = 0; lap < 4; lap++)
												tmp[lap] = result[lap + 3];

											long longTime = ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											sum.setTime(RunUtils.formatTimeGmt(new Date(longTime * 1000)));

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

											sum.setHeartRate(String.valueOf(Math.ceil(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat())));

											sum.setLapIndex(String.valueOf(result[35]));

											service.records.get(service.recordIndex).getSummaries()
													.add(sum);
											service.requestNextActivity();
										}
										break;
									case 26: // 1A
										if (result.length == 36) {
											service.timeoutHandler.removeCallbacks(service.timeoutTask);
											ActivitySummary sum = new ActivitySummary();

											byte[] buffer = new byte[4];

											for (int lap = 0; lap < 4; lap++)
												buffer[lap] = result[lap + 3];

											long longTime = ByteBuffer.wrap(buffer)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											sum.setTime(RunUtils.formatTimeGmt(new Date(longTime * 1000)));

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

											sum.getSwimStats().setTotalStrokes(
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

											sum.setHeartRate(String.valueOf(ByteBuffer.wrap(buffer)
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

											sum.getSwimStats().setStrokeStyle(
													ByteBuffer.wrap(buffer)
															.order(ByteOrder.LITTLE_ENDIAN)
															.getInt());

											service.records.get(service.recordIndex).getSummaries()
													.add(sum);
											service.requestNextActivity();
										}
										break;
									case 19:
									case 20:
									case 21:
									case 22:
									case 23:
									case 24:
										if (result.length == 39) {
											service.timeoutHandler.removeCallbacks(service.timeoutTask);
											ActivitySummary sum = new ActivitySummary();

											switch (result[2] & 0xFF) {
												case 20:
													sum.setLapType(String.valueOf(240));
													break;
												case 21:
													sum.setLapType(String.valueOf(241));
													break;
												case 22:
													sum.setLapType(String.valueOf(242));
													break;
												case 23:
													sum.setLapType(String.valueOf(243));
													break;
												case 24:
													sum.setLapType(String.valueOf(244));
													break;
											}

											byte[] tmp = new byte[4];
											for (i = 0; i < tmp.length; i++)
												tmp[i] = result[i + 3];

											long longTime = ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getInt();
											sum.setTime(RunUtils.formatTimeGmt(new Date(longTime * 1000)));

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

											sum.setHeartRate(String.valueOf(Math.ceil(ByteBuffer.wrap(tmp)
													.order(ByteOrder.LITTLE_ENDIAN).getFloat())));

											sum.setLapIndex(String.valueOf(result[35]));
											sum.setAvgCadence(String.valueOf(result[37]));
											sum.setMaxCadence(String.valueOf(result[38]));

											service.records.get(service.recordIndex).getSummaries()
													.add(sum);
											service.requestNextActivity();
										}
										break;
									case 7: // 07
										service.timeoutHandler.removeCallbacks(service.timeoutTask);
										service.finishActivityLaps();
										break;
									default:
										service.handleError();
										break;
								}
							}
						}
						break;
					case 55:
						appendToBackup(RunUtils.buildLogFileName("GoWatchXPRO_", "",
								service.records.get(service.recordIndex).getLogKey()), result);

						if (service.command == SyncCommand.GetTotalActivityNmeaRrcords) {
							if (result.length == 7) {
								service.timeoutHandler.removeCallbacks(service.timeoutTask);

								byte[] tmp = new byte[4];
								for (i = 0; i < tmp.length; i++)
									tmp[i] = result[i + 3];

								service.records.get(service.recordIndex).setTotalCount(
										ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN)
												.getInt());

								service.requestNmeaData();
							}
						}
						break;
					case 57:
						if (service.command == SyncCommand.StartActivityTransmission) {
							service.timeoutHandler.removeCallbacks(service.timeoutTask);
							if (result[2] == 1) {
								service.command = SyncCommand.GetTotalFitnessData;
								service.requestTotalFitness();
							} else {
								service.handleError();
							}
						}
						break;
					case 59:
						service.timeoutHandler.removeCallbacks(service.timeoutTask);
						service.onSyncFinished();
						break;
					case 61:
						if (service.recordIndex > 0)
							appendToBackup(RunUtils.buildLogFileName("GoWatchXPRO_", "",
									service.records.get(service.recordIndex).getLogKey()), result);

						if (service.command == SyncCommand.GetActivityNmeaData) {
							if (result.length > 3) {
								switch (result[2] & 0xFF) {
									case 12:
									case 245:
									case 246:
									case 247:
									case 248:
									case 249:
										if (result.length == 36) {
											service.nmeaHandler.removeCallbacks(service.nmeaTask);
											service.retryCount = 0;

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
											String fixBits = "000000" + statusBits.substring(0, 2);
											String satelliteBits = "00" + statusBits.substring(2, 8);
											int fixStatus = Integer.parseInt(fixBits, 2);
											int satellites = Integer.parseInt(satelliteBits, 2);

											byte bStepRate = result[29];

											resIndex = 30;

											byte[] nCadence = new byte[4];
											for (i = 0; i < nCadence.length - 1; i++)
												nCadence[i] = result[i + resIndex];
											resIndex += 3;

											byte[] nStride = new byte[4];
											for (i = 0; i < nStride.length - 1; i++)
												nStride[i] = result[i + resIndex];

											point.setFixStatus(fixStatus);
											point.setLatitude(ByteBuffer.wrap(nLng)
													.order(ByteOrder.LITTLE_ENDIAN).getInt() / 1000000.0d);
											point.setLongitude(ByteBuffer.wrap(nLat)
													.order(ByteOrder.LITTLE_ENDIAN).getInt() / 1000000.0d);

											point.setAccuracy(200);

											point.setTimestamp(ByteBuffer.wrap(nTime)
													.order(ByteOrder.LITTLE_ENDIAN).getInt());

											point.setAltitude(ByteBuffer.wrap(nAlt)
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

											if ((result[2] & 0xFF) == 12)
												point.setRecordType(ByteBuffer.wrap(nHeading)
														.order(ByteOrder.LITTLE_ENDIAN).getShort());
											else
												point.setRecordType(result[2] & 0xFF);

											point.setSpeed((float) (ByteBuffer.wrap(nSpeed)
													.order(ByteOrder.LITTLE_ENDIAN).getShort() / 100.0));

											point.setStepRate((float) (bStepRate & 0xFF));

											service.records.get(service.recordIndex).getTrackData()
													.getPoints().add(point);

											service.progress.report("UpdateNmea", service.records
															.size(), (service.recordIndex + 1),
													0, (service.records.get(service.recordIndex)
															.getTrackData().getPoints().size() * 3));

											service.nmeaBatch++;
											if (service.nmeaBatch >= 5) {
												service.nmeaBatch = 0;
												service.flushNmeaBatch();
											}

											service.nmeaHandler.postDelayed(service.nmeaTask, 1000);
										}
										break;
									case 7:
										service.finishNmeaData();
										break;
									default:
										service.handleError();
										break;
								}
							}
						}
						break;
					case 63:
						if (service.command != SyncCommand.StopActivityTransmission)
							break;
						service.timeoutHandler.removeCallbacks(service.timeoutTask);
						service.onTransmissionStopped();
						break;
					case 66:
						if (service.command != SyncCommand.MarkRunActivity)
							break;
						service.timeoutHandler.removeCallbacks(service.timeoutTask);
						service.onRunMarked();
						break;
					case 68:
						service.dailyDataTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								.format(new Date());

						saveToBackup(
								RunUtils.buildLogFileName("GoWatchXPRO_", "Daily_Data_",
										service.dailyDataTime), result);

						if (service.command == SyncCommand.GetTotalFitnessData) {
							if (result.length == 7) {
								service.timeoutHandler.removeCallbacks(service.timeoutTask);
								byte[] tmp = new byte[4];

								for (i = 0; i < tmp.length - 1; i++)
									tmp[i] = result[i + 3];

								service.totalFitness = ByteBuffer.wrap(tmp)
										.order(ByteOrder.LITTLE_ENDIAN).getInt();
								service.command = SyncCommand.GetFitnessData;
								service.dailyReceived = 0;

								service.requestDailyData();

								service.progress.report("UpdateDailyData", service.totalFitness,
										0, 0, 0);
							}
						}
						break;
					case 70:
						appendToBackup(
								RunUtils.buildLogFileName("GoWatchXPRO_", "Daily_Data_",
										service.dailyDataTime), result);

						if (service.command == SyncCommand.GetFitnessData) {
							if (result.length > 3) {
								service.dailyHandler.removeCallbacks(service.dailyTask);

								switch (result[2] & 0xFF) {
									case 4:
										service.retryCount = 0;
										service.dailyReceived++;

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

										record.setDate(new Date(ByteBuffer.wrap(timeStamp)
												.order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L));

										record.setDeviceName("GoWatchXPRO");

										service.dailyRecords.add(record);

										service.dailyBatch++;
										if (service.dailyBatch >= 5) {
											service.dailyBatch = 0;
											service.flushDailyBatch();
										}

										if (service.totalFitness % 5 != 0) {
											if (service.totalFitness == service.dailyRecords.size()) {
												service.flushDailyBatch();
											}
										}

										service.dailyHandler.postDelayed(service.dailyTask, 1000);

										service.progress.report("UpdateDailyData", service.totalFitness,
												service.dailyReceived, 0, 0);
										break;
									case 3:
										service.handleError();
										break;
									case 7:
										if (service.totalFitness != service.dailyRecords.size()) {
											if (service.dailyRetries <= 3) {
												service.dailyRetries++;

												service.command = SyncCommand.GetFitnessData;
												service.dailyReceived = 0;

												service.requestDailyData();
											} else {
												service.handleError();
											}
										} else {
											service.command = SyncCommand.GetTotalActivityRecords;
											service.requestActivityRecords();
										}
										break;
									default:
										service.handleError();
										break;
								}
							}
						}
						break;
					case 74:
						service.timeoutHandler.removeCallbacks(service.timeoutTask);
						service.onSyncComplete();
						break;
				}
			}
		} else if (service.retryCount == 0
				&& service.command != SyncCommand.ConnectionDevice
				&& service.command != SyncCommand.MarkRunActivity
				&& service.command != SyncCommand.StopActivityTransmission
				&& service.command != SyncCommand.End) {
			service.handleError();
		}
	}

	private void handleRssiAction(Intent intent) {
		if (!service.rssiPending) {
			return;
		}
		service.rssiPending = false;

		final int rssi = intent.getIntExtra("RECEIVE_RSSI", -999);
		if (rssi > -90 && service.retryCount <= 10) {
			service.retryCount++;
			if (service.command == SyncCommand.GetFitnessData) {
				service.command = SyncCommand.GetTotalFitnessData;
				service.requestTotalFitness();
			}
		} else {
			service.handleError();
		}
	}

	private void handleBatteryAction() {
		service.batteryHandler.removeCallbacks(service.batteryTask);
		if (service.command != SyncCommand.ConnectionDevice)
			return;
		service.batteryHandler.removeCallbacks(service.batteryTask);
		RunSyncServiceForXPRO.batteryStage = 2;
		service.onBatteryReceived();
	}

	private void saveToBackup(String sFileName, byte[] sMessage) {
		if (service.backupPath != null) {
			File file = new File(service.backupPath + File.separator + "backup");
			if (!file.exists()) {
				file.mkdirs();
			}

			file = new File(service.backupPath + File.separator + "backup"
					+ File.separator + sFileName);
			if (file.exists()) {
				file.delete();
			}

			if (!file.exists()) {
				try {
					file.createNewFile();

					appendToBackup(sFileName, sMessage);
				} catch (IOException e) {

				}
			}
		}
	}

	private void appendToBackup(String sFileName, byte[] message) {
		if (service.backupPath != null) {
			File file = new File(service.backupPath + File.separator + "backup"
					+ File.separator + sFileName);
			file.exists();

			BufferedOutputStream bos = null;
			try {
				bos = new BufferedOutputStream(new FileOutputStream(file, true));
				bos.write(message);
				bos.flush();
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
