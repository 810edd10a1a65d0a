/*
 * Runs a Bluetooth LE sync between a phone and a watch as a bound service, then pushes the results
 * to the cloud. A client binds, receives a SyncBinder and calls startSync. That call either goes
 * straight to cloud login if the watch is already connected, or starts a five-second LE scan. Each
 * watch request is a byte array of 0x00, an opcode, seqNo and an optional payload, written through
 * the shared Watch110iPlusConfig.DEVICE_CONFIG. Most writes then post stateActionRunnable after a
 * delay. The current step lives in syncState, and progress lives in index fields read and advanced
 * by the package's handler, receiver, runnable and callback objects, each constructed with this
 * service.
 */
package com.melridor.run.second.ble.sync;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.melridor.run.second.ble.gatt.Watch110iPlusConfig;
import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.data.ActivityRecord2;
import com.melridor.run.second.data.StepGoalRecord;
import com.melridor.run.second.notification.NotificationListenerForRUN;
import com.melridor.run.second.ui.data.ActivitySummary;
import com.melridor.run.second.util.RunUtils;
import com.melridor.run.second.util.GlobalState;
import com.umeng.analytics.MobclickAgent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.io.GetFreeSpace;

public class RunSyncServiceFor110iPlus extends Service {
	/**
	 * Bound for the extra fetches allowed in onCloudSyncError.
	 */
	private final int MAX_RETRY = 3;
	private final int MAX_ACTIVITY_LAP = 5;
	private final int MAX_NMEA_BATCH = 5;
	/**
	 * Copied into byte 2 of every command built in this class; this class only reads it.
	 */
	protected static byte seqNo = 0;
	Activity activity;
	/**
	 * Replaced with a fresh array on every getCookie and handed to shareWithGroup after the last
	 * activity upload.
	 */
	JSONArray nmeaJsonArray = new JSONArray();
	/**
	 * Watch activities for the current pass; cleared before each total-records request and indexed
	 * by activityIndex, uploadIndex and markIndex.
	 */
	ArrayList<ActivityRecord> activityList;
	/**
	 * Fitness records cleared in requestFitnessData and serialised by uploadToCloud.
	 */
	ArrayList<ActivityRecord2> cloudDataList;
	int selectedIndex;
	int activityIndex, fitnessRecordCount, fitnessIndex, fitnessRecordIndex, totalReconnects,
			uploadedCount, reconnectCount, retryCount, pendingRecords, nmeaPollCount;
	private int uploadIndex, markIndex, totalNmeaRecords;
	/**
	 * Reset only in nextUploadStep, so the retry budget covers one upload pass.
	 */
	private int cloudRetryCount = 0;
	int syncTimeoutSeconds = 120;
	String statusText, freePath;
	/**
	 * syncFinishing is cleared in startSync and set only in finishUpload, which marks the second
	 * cloud login of a sync.
	 */
	boolean syncActive, scanning, syncFinishing, pendingStop, connected;
	/**
	 * Set in uploadToCloud only after the fitness JSON is fully built; stopOrContinueTransmission
	 * branches on it.
	 */
	private boolean uploadSent;
	SyncCallback syncCallback;

	/**
	 * Read by the follow-up runnables and callbacks to decide which reply or step comes next; its
	 * ordinal is reported on failure.
	 */
	SyncState syncState = SyncState.Initial;
	Handler syncHandler, requestHandler;
	Runnable stateActionRunnable;
	private Handler scanHandler;
	private Runnable scanTimeoutTask;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * These handlers are made with the no-argument Handler constructor, so they post to the looper
	 * of the thread that constructs the service.
	 */
	Handler timeoutHandler = new Handler();
	final Runnable timeoutRunnable = new RetryRunnable(
			RunSyncServiceFor110iPlus.this);
	StringBuilder logBuilder = null;
	Handler nmeaHandler = new Handler();
	Runnable nmeaRetryRunnable = new NmeaRetryRunnable(
			RunSyncServiceFor110iPlus.this);
	Handler fitnessHandler = new Handler();
	Runnable fitnessStartRunnable = new FitnessStartRunnable(
			RunSyncServiceFor110iPlus.this);

	/**
	 * Only the field defaults are set here; startSync resets the per-sync counters again, because
	 * one service instance can run several syncs.
	 */
	public RunSyncServiceFor110iPlus() {
		activityList = new ArrayList<ActivityRecord>();
		nmeaPollCount = 0;
		activityIndex = 0;
		uploadIndex = 0;
		markIndex = 0;
		fitnessIndex = 0;
		fitnessRecordIndex = 0;
		fitnessRecordCount = 0;
		cloudDataList = new ArrayList<ActivityRecord2>();
		freePath = "";
		statusText = "";
		syncActive = false;
		scanning = false;
		retryCount = 0;
		uploadSent = false;
		syncFinishing = false;
		selectedIndex = -1;
		scanHandler = new Handler();
		scanTimeoutTask = new StartRunnable(RunSyncServiceFor110iPlus.this);
		syncHandler = new RunSyncHandler(RunSyncServiceFor110iPlus.this);
		requestHandler = new Handler();
		stateActionRunnable = new StateActionRunnable(
				RunSyncServiceFor110iPlus.this);
		totalNmeaRecords = 0;
		totalReconnects = 0;
		pendingStop = false;
		pendingRecords = 0;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The shared device config gets this service as context before init runs, and init runs
		// only when no adapter is present yet.
		Watch110iPlusConfig.DEVICE_CONFIG.setServiceContext(this);
		freePath = GetFreeSpace.getPath_with_EnoughSpace(0L,
				RunSyncServiceFor110iPlus.this);
		if (Watch110iPlusConfig.DEVICE_CONFIG.bluetoothAdapter == null) {
			Watch110iPlusConfig.DEVICE_CONFIG.init();
		}
		// Registered on every bind; onUnbind removes it, and the receiver is the path by which
		// watch data and disconnect events reach the service.
		registerReceiver(syncReceiver, createIntentFilter());
		return new SyncBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Watch110iPlusConfig.DEVICE_CONFIG.setIncomingBusy(false);
		try {
			// Android throws IllegalArgumentException when the receiver is not registered, so a
			// second unbind is ignored.
			unregisterReceiver(syncReceiver);
		} catch (IllegalArgumentException ignored) {
		}
		return super.onUnbind(intent);
	}

	/**
	 * Resets the per-sync totals and flags, then picks the start point: a live connection skips
	 * scanning and goes to cloud login, otherwise an LE scan begins.
	 */
	private void startSync(Activity activity, SyncCallback syncCallback) {
		this.activity = activity;
		RunUtils.logSync(this.activity, "GoWatch 110i Plus start sync");
		totalNmeaRecords = 0;
		totalReconnects = 0;
		syncActive = true;
		this.syncCallback = syncCallback;
		retryCount = 0;
		syncFinishing = false;
		if (Watch110iPlusConfig.DEVICE_CONFIG.isConnected()) {
			getCookie();
		} else {
			syncState = SyncState.ConnectionDevice;
			BluetoothManager bluetoothManager = (BluetoothManager) this.activity
					.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
			this.bluetoothAdapter.startLeScan(leScanCallback);
			// If stopLeScanAndWait has not removed it within 5000 ms, scanTimeoutTask runs.
			scanHandler.postDelayed(scanTimeoutTask, 5000);
		}
	}

	private BluetoothAdapter.LeScanCallback leScanCallback = new BleScanCallback3(
			RunSyncServiceFor110iPlus.this);

	/**
	 * Ends the scan and cancels the five-second task, then arms timeoutRunnable for 60 s while the
	 * connection is set up.
	 */
	final void stopLeScanAndWait() {
		bluetoothAdapter.stopLeScan(leScanCallback);
		scanHandler.removeCallbacks(scanTimeoutTask);
		timeoutHandler.postDelayed(timeoutRunnable, 60000);
		NotificationListenerForRUN.connectPlus110i(true);
	}

	// Parse Activity data
	ActivitySummary parseActivitySummary(byte[] received) {
		int sportsType = 0xFF & received[0];
		byte[] unixtime = new byte[4];
		for (int index = 0; index < unixtime.length; index++)
			unixtime[index] = received[0 + index + 1];
		byte[] duration = new byte[4];
		for (int index = 0; index < duration.length; index++)
			duration[index] = received[0 + index + 1 + 4];
		byte[] distance = new byte[4];
		for (int index = 0; index < distance.length; index++)
			distance[index] = received[0 + index + 1 + 4 + 4];
		byte[] speed = new byte[4];
		for (int index = 0; index < speed.length; index++)
			speed[index] = received[0 + index + 1 + 4 + 4 + 4];
		byte[] kcal = new byte[4];
		for (int index = 0; index < kcal.length; index++)
			kcal[index] = received[0 + index + 1 + 4 + 4 + 4 + 4 + 4 + 4];
		byte[] step = new byte[4];
		for (int index = 0; index < step.length; index++)
			step[index] = received[0 + index + 1 + 4 + 4 + 4 + 4 + 4 + 4 + 4];
		// Masked to 0-255, like the sport type.
		int avgHeartbeats = 0xFF & received[33];
		ActivitySummary activitySummaryRealTimeTmp = new ActivitySummary();
		// The start is read as a signed 32-bit count of seconds and scaled to milliseconds in long
		// arithmetic. For example, bytes 10 27 00 00 give 10000 s, which becomes 10,000,000 ms.
		Date activityDate = new Date(ByteBuffer.wrap(unixtime)
				.order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L);
		String formatDisplayMMDDTime = RunUtils
				.formatTimeGmt(activityDate);
		activitySummaryRealTimeTmp.setStartTime(formatDisplayMMDDTime);
		activitySummaryRealTimeTmp.setSpeed(String.valueOf(ByteBuffer.wrap(speed)
				.order(ByteOrder.LITTLE_ENDIAN).getFloat()));
		activitySummaryRealTimeTmp
				.setDuration(String.valueOf(ByteBuffer.wrap(duration)
						.order(ByteOrder.LITTLE_ENDIAN).getInt()));
		activitySummaryRealTimeTmp.setDistance(String.valueOf(ByteBuffer.wrap(distance)
				.order(ByteOrder.LITTLE_ENDIAN).getFloat()));
		activitySummaryRealTimeTmp.setCalories(String.valueOf(ByteBuffer.wrap(kcal)
				.order(ByteOrder.LITTLE_ENDIAN).getFloat()));
		activitySummaryRealTimeTmp.setSteps(String.valueOf(ByteBuffer.wrap(step).
				order(ByteOrder.LITTLE_ENDIAN).getInt()));
		
		// The raw sport byte is stored unchanged here, unlike in parseActivityLap.
		activitySummaryRealTimeTmp.setSubType(String.valueOf(sportsType));
		activitySummaryRealTimeTmp.setAvgHeartbeats(String.valueOf(avgHeartbeats));

		return activitySummaryRealTimeTmp;
	}

	/**
	 * Same offsets as parseActivitySummary, plus average cadence at byte 35 and peak cadence at
	 * byte 36, so at least 37 bytes are needed; byte 34 is skipped.
	 */
	final ActivitySummary parseActivityLap(byte[] received) {
		int sportsType = 0xFF & received[0];
		byte[] unixtime = new byte[4];
		for (int index = 0; index < unixtime.length; index++)
			unixtime[index] = received[0 + index + 1];
		byte[] duration = new byte[4];
		for (int index = 0; index < duration.length; index++)
			duration[index] = received[0 + index + 1 + 4];
		byte[] distance = new byte[4];
		for (int index = 0; index < distance.length; index++)
			distance[index] = received[0 + index + 1 + 4 + 4];
		byte[] speed = new byte[4];
		for (int index = 0; index < speed.length; index++)
			speed[index] = received[0 + index + 1 + 4 + 4 + 4];
		byte[] kcal = new byte[4];
		for (int index = 0; index < kcal.length; index++)
			kcal[index] = received[0 + index + 1 + 4 + 4 + 4 + 4 + 4 + 4];
		byte[] step = new byte[4];
		for (int index = 0; index < step.length; index++)
			step[index] = received[0 + index + 1 + 4 + 4 + 4 + 4 + 4 + 4 + 4];
		int avgHeartbeats = 0xFF & received[33];
		// Masked to 0-255, so the strings are never negative.
		int avgStepCadence = 0xFF & received[35];
		int highStepCadence = 0xFF & received[36];
		ActivitySummary activitySummaryRealTimeTmp = new ActivitySummary();
		Date activityDate = new Date(ByteBuffer.wrap(unixtime)
				.order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L);
		String formatDisplayMMDDTime = RunUtils
				.formatTimeGmt(activityDate);
		activitySummaryRealTimeTmp.setStartTime(formatDisplayMMDDTime);
		activitySummaryRealTimeTmp.setSpeed(String.valueOf(ByteBuffer.wrap(speed)
				.order(ByteOrder.LITTLE_ENDIAN).getFloat()));
		activitySummaryRealTimeTmp
				.setDuration(String.valueOf(ByteBuffer.wrap(duration)
						.order(ByteOrder.LITTLE_ENDIAN).getInt()));
		activitySummaryRealTimeTmp.setDistance(String.valueOf(ByteBuffer.wrap(distance)
				.order(ByteOrder.LITTLE_ENDIAN).getFloat()));
		activitySummaryRealTimeTmp.setCalories(String.valueOf(ByteBuffer.wrap(kcal)
				.order(ByteOrder.LITTLE_ENDIAN).getFloat()));
		activitySummaryRealTimeTmp.setSteps(String.valueOf(ByteBuffer.wrap(step)
				.order(ByteOrder.LITTLE_ENDIAN).getInt()));
		// Sport bytes 0x14-0x18 are mapped to 0xf0-0xf4, so 0x16 gives the string "242". Any other
		// value leaves the sub type unset.
		switch (sportsType) {
		case 0x14:
			activitySummaryRealTimeTmp.setSubType(String.valueOf(0xf0));
			break;
		case 0x15:
			activitySummaryRealTimeTmp.setSubType(String.valueOf(0xf1));
			break;
		case 0x16:
			activitySummaryRealTimeTmp.setSubType(String.valueOf(0xf2));
			break;
		case 0x17:
			activitySummaryRealTimeTmp.setSubType(String.valueOf(0xf3));
			break;
		case 0x18:
			activitySummaryRealTimeTmp.setSubType(String.valueOf(0xf4));
			break;
		}
		activitySummaryRealTimeTmp.setAvgHeartbeats(String.valueOf(avgHeartbeats));
		activitySummaryRealTimeTmp.setAvgStepCadence(String.valueOf(avgStepCadence));
		activitySummaryRealTimeTmp.setHighStepCadence(String.valueOf(highStepCadence));
		return activitySummaryRealTimeTmp;
	}

	final void requestTotalActivityRecords() {
		// Cleared before asking, so the reply handled elsewhere rebuilds the list from scratch.
		activityList.clear();
		// 00 30 [SEQ]
		byte[] command = { 0x00, 0x30, seqNo };
		Watch110iPlusConfig.DEVICE_CONFIG.writeData(command);
		requestHandler.postDelayed(stateActionRunnable, 1000);
	}

	final void requestActivitySummary() {
		// With no activities the summary, lap and NMEA steps are skipped and the flow jumps to the
		// firmware version request.
		if (activityList.size() == 0) {
			syncState = SyncState.GetDeviceFirmwareVersion;
			requestFirmwareVersion();
		} else {
			syncState = SyncState.GetActivitySummary;
			activityIndex = 0;
			requestActivitySummaryData(RunUtils
					.toLittleEndianTimestampBytes(activityList
							.get(activityIndex).getStartTime()));
		}
	}

	/**
	 * Builds a 7-byte command: header plus the 4 little-endian timestamp bytes at 3-6 that
	 * identify the activity on the watch. reconnectCount restarts for each activity and is added
	 * into totalReconnects by finishNmeaForActivity.
	 */
	private void requestActivitySummaryData(byte[] unixTime) {
		reconnectCount = 0;
		RunUtils.logSync(activity, " >> start sync activity");
		byte[] command = new byte[7];
		command[0] = 0x00;
		command[1] = 0x32;
		command[2] = seqNo;
		for (int index = 0; index < unixTime.length; index++) {
			command[index + 3] = unixTime[index];
		}

		Watch110iPlusConfig.DEVICE_CONFIG.writeData(command);
		requestHandler.postDelayed(stateActionRunnable, 1000);
	}

	final void requestActivityLap() {
		// Activities with sport type 2 skip lap data and go to the NMEA track count; every other
		// type asks for laps.
		if (activityList.get(activityIndex).getSportType() == 2)
			requestNmeaRecordCount();
		else {
			syncState = SyncState.GetActivityLap;
			requestActivityLapData(RunUtils
					.toLittleEndianTimestampBytes(activityList
							.get(activityIndex).getStartTime()));
		}
	}

	private void requestActivityLapData(byte[] unixTime) {
		byte[] command = new byte[7];
		command[0] = 0x00;
		command[1] = 0x34;
		command[2] = seqNo;
		for (int index = 0; index < unixTime.length; index++) {
			command[index + 3] = unixTime[index];
		}

		Watch110iPlusConfig.DEVICE_CONFIG.writeData(command);
		requestHandler.postDelayed(stateActionRunnable, 1000);
	}

	final void requestNmeaRecordCount() {
		syncState = SyncState.GetTotalActivityNmeaRrcords;
		requestNmeaRecordCountData(RunUtils
				.toLittleEndianTimestampBytes(activityList
						.get(activityIndex).getStartTime()));
	}

	private void requestNmeaRecordCountData(byte[] unixTime) {
		byte[] command = new byte[7];
		command[0] = 0x00;
		command[1] = 0x36;
		command[2] = seqNo;
		for (int index = 0; index < unixTime.length; index++) {
			command[index + 3] = unixTime[index];
		}

		Watch110iPlusConfig.DEVICE_CONFIG.writeData(command);
		// The follow-up waits 30 s here instead of the 1 s used by the other requests.
		requestHandler.postDelayed(stateActionRunnable, 30000);
	}

	final void requestActivityNmeaData() {
		syncState = SyncState.GetActivityNmeaData;
		// An NMEA count of zero skips the data request and closes the activity at once.
		if (activityList.get(activityIndex).getNmeaCount() != 0) {
			sendNmeaChunk(RunUtils
					.toLittleEndianTimestampBytes(activityList
							.get(activityIndex).getStartTime()), 0, activityList
					.get(activityIndex).getNmeaCount());
		} else {
			finishNmeaForActivity();
		}
	}

	/**
	 * Builds a 19-byte command: header, timestamp at 3-6, offset*3 at 7-10, count-1 at 11-14 and
	 * fixed bytes 5,0,3,0 at 15-18. For offset 0 and count 90, bytes 7-10 are zero and bytes 11-14
	 * are 59 00 00 00 (89).
	 */
	final void sendNmeaChunk(byte[] timestamp, int offset, int count) {
		// Removing the earlier retry first keeps at most one nmeaRetryRunnable pending.
		nmeaHandler.removeCallbacks(nmeaRetryRunnable);
		syncCallback.onUpdate("UpdateNmea", activityList.size(), activityIndex + 1, count, 0);
		nmeaPollCount = 0;
		byte[] command = new byte[19];
		command[0] = 0x00;
		command[1] = 0x3C;
		command[2] = seqNo;
		for (int index = 0; index < timestamp.length; index++) {
			command[index + 3] = timestamp[index];
		}
		byte[] offsetBytes = RunUtils.intToBytes(offset * 3,
				ByteOrder.LITTLE_ENDIAN);
		for (int index = 0; index < offsetBytes.length; index++) {
			command[index + 3 + 4] = offsetBytes[index];
		}
		byte[] countBytes = RunUtils.intToBytes(count - 1,
				ByteOrder.LITTLE_ENDIAN);
		for (int index = 0; index < countBytes.length; index++) {
			command[index + 3 + 4 + 4] = countBytes[index];
		}
		command[15] = 5;
		command[16] = 0;
		command[17] = 3;
		command[18] = 0;
		// The write is skipped while disconnected, but the retry is still posted, so a lost link
		// is checked again after 1 s.
		if (Watch110iPlusConfig.DEVICE_CONFIG.isConnected())
			Watch110iPlusConfig.DEVICE_CONFIG.writeData(command);
		nmeaHandler.postDelayed(nmeaRetryRunnable, 1000);
	}

	final void finishNmeaForActivity() {
		// Integer division, so a count of 90 gives 30 records and 91 also gives 30.
		int totalNmeaNumber = activityList.get(activityIndex).getNmeaCount() / 3;
		RunUtils.logSync(activity, String.format(
				"    Total Activity Nmea Records %d, Reconnect %d",
				totalNmeaNumber, reconnectCount));
		totalReconnects += reconnectCount;
		totalNmeaRecords += totalNmeaNumber;
		activityIndex++;
		// Advances to the next activity's summary. After the last one, a set
		// RunUtils.syncInProgress with a non-empty list restarts from the total-records request;
		// otherwise the flow moves to the firmware version.
		if (activityList.size() > activityIndex) {
			syncState = SyncState.GetActivitySummary;
			requestActivitySummaryData(RunUtils
					.toLittleEndianTimestampBytes(activityList
							.get(activityIndex).getStartTime()));
		} else {
			if (RunUtils.syncInProgress && activityList.size() > 0) {
				activityIndex = 0;
				syncState = SyncState.GetTotalActivityRecords;
				requestTotalActivityRecords();
			} else {
				syncState = SyncState.GetDeviceFirmwareVersion;
				requestFirmwareVersion();
			}
		}
	}

	final void requestFitnessRecordCount() {
		fitnessRecordCount = 0;
		fitnessRecordIndex = 0;
		byte[] command = { 0x00, 0x43, seqNo };
		Watch110iPlusConfig.DEVICE_CONFIG.writeData(command);
		requestHandler.postDelayed(stateActionRunnable, 1000);
	}

	/**
	 * A zero count skips fitness and goes to activity records. Otherwise a 9-byte request asks for
	 * records from index 0 (bytes 3-4) for fitnessRecordCount records (bytes 5-6), both as
	 * little-endian 2-byte values, followed by 5,0.
	 */
	final void requestFitnessData() {
		cloudDataList.clear();
		if (fitnessRecordCount == 0) {
			syncState = SyncState.GetTotalActivityRecords;
			requestTotalActivityRecords();
		} else {
			fitnessHandler.removeCallbacks(fitnessStartRunnable);
			fitnessIndex = 0;
			byte[] command = new byte[9];
			command[0] = 0;
			command[1] = 0x45;
			command[2] = seqNo;
			byte[] indexBytes = RunUtils.shortToBytes(0,
					ByteOrder.LITTLE_ENDIAN);
			command[3] = indexBytes[0];
			command[4] = indexBytes[1];
			byte[] countBytes = RunUtils.shortToBytes(fitnessRecordCount,
					ByteOrder.LITTLE_ENDIAN);
			command[5] = countBytes[0];
			command[6] = countBytes[1];
			command[7] = 5;
			command[8] = 0;
			Watch110iPlusConfig.DEVICE_CONFIG.writeData(command);
			fitnessHandler.postDelayed(fitnessStartRunnable, 1000);
		}
	}

	private static IntentFilter createIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();

		// Action matching is case-sensitive, so senders must use these exact strings, including
		// the mixed "110I" and "110i".
		intentFilter.addAction("ACTION_DISCONNECT_110I_PLUS");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_110I_PLUS");
		intentFilter.addAction("ACTION_DATA_AVAILABLE_110i_PLUS");
		intentFilter.addAction("ACTION_BATTERY_DATA_110i_PLUS");
		intentFilter.addAction("ACTION_GET_RSSI_110I_PLUS");
		
		return intentFilter;
	}

	private BroadcastReceiver syncReceiver = new RunSyncReceiver2(
			RunSyncServiceFor110iPlus.this);

	private void requestFirmwareVersion() {
		byte[] command = new byte[4];
		command[0] = 0x00;
		command[1] = 0x0D;
		command[2] = seqNo;
		// Unlike the other requests, this one carries a single payload byte, 0x01.
		command[3] = 0x01;
		Watch110iPlusConfig.DEVICE_CONFIG.writeData(command);
		requestHandler.postDelayed(stateActionRunnable, 1000);
	}

	final void requestSetStepGoal() {
		syncState = SyncState.SetStepGoal;
		sendStepGoal();
	}

	/**
	 * Sends an 8-byte command with 0x03 at byte 3 and the goal as 4 little-endian bytes at 4-7.
	 * The goal defaults to 10000 when no saved goal exists.
	 */
	private void sendStepGoal() {
		byte[] commandData = new byte[8];
		commandData[0] = 0x00;
		commandData[1] = 0x11;
		commandData[2] = seqNo;
		commandData[3] = 0x03;
		int userStepGoal = 10000;
		StepGoalRecord sgr = RunUtils.deviceManager.getLatestStepGoal();
		if (sgr != null) {
			userStepGoal = sgr.getStepGoal();
		}
		// Clamped to 1000-20000, so 25000 is sent as 20000 and 500 as 1000.
		if (userStepGoal > 20000) {
			userStepGoal = 20000;
		} else {
			if (userStepGoal < 1000) {
				userStepGoal = 1000;
			}
		}
		byte[] stepBytes = RunUtils.intToBytes(userStepGoal,
				ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < stepBytes.length; i++) {
			commandData[i + 4] = stepBytes[i];
		}
		Watch110iPlusConfig.DEVICE_CONFIG.writeData(commandData);
		requestHandler.postDelayed(stateActionRunnable, 1000);
	}

	/**
	 * Through startUploadFlow and finishUpload, this resets the upload progress to zero, sets
	 * syncFinishing and starts the cloud login again.
	 */
	final void beginUploadFlow() {
		startUploadFlow();
	}

	final void startActivityTransmission() {
		// The busy flag set here is cleared in onUnbind.
		Watch110iPlusConfig.DEVICE_CONFIG.setIncomingBusy(true);
		syncState = SyncState.StartActivityTransmission;
		sendStartTransmission();
	}

	private void sendStartTransmission() {
		byte[] command = new byte[3];
		command[0] = 0x00;
		command[1] = 0x38;
		command[2] = seqNo;
		Watch110iPlusConfig.DEVICE_CONFIG.writeData(command);
		requestHandler.postDelayed(stateActionRunnable, 1000);
	}

	private void sendStopTransmission() {
		byte[] command = new byte[3];
		command[0] = 0x00;
		command[1] = 0x3E;
		command[2] = seqNo;
		Watch110iPlusConfig.DEVICE_CONFIG.writeData(command);
		requestHandler.postDelayed(stateActionRunnable, 1000);
	}

	/**
	 * Without a fitness upload the activities are marked next. Otherwise opcode 0x3E is sent when
	 * the sync log is enabled, and opcode 0x49 when it is disabled; the 0x49 path leaves syncState
	 * as it is.
	 */
	private void stopOrContinueTransmission() {
		if (!uploadSent) {
			markRunActivities();
		} else {
			if (!RunUtils.syncLogDisabled) {
				syncState = SyncState.StopActivityTransmission;
				sendStopTransmission();
			} else {
				byte[] command = new byte[3];
				command[0] = 0x00;
				command[1] = 0x49;
				command[2] = seqNo;
				Watch110iPlusConfig.DEVICE_CONFIG.writeData(command);
				requestHandler.postDelayed(stateActionRunnable, 1000);
			}
		}
	}

	final void markRunActivities() {
		if (activityList.size() == 0) {
			syncState = SyncState.StopActivityTransmission;
			sendStopTransmission();
		} else {
			// Activities are marked only when uploadedCount equals the list size. A mismatch skips
			// marking, goes straight to stop transmission, and logs the gap, for example "Total:3,
			// Upload:2".
			if (uploadedCount == activityList.size()) {
				syncState = SyncState.MarkRunActivity;
				markIndex = 0;
				sendMarkRunActivity(RunUtils
						.toLittleEndianTimestampBytes(activityList.get(
								markIndex).getStartTime()));
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("Size match", "Yes");
				MobclickAgent.onEvent(this, "CHECK_UPLOAD_ATIVITIES_SIZE", data);
			} else {
				syncState = SyncState.StopActivityTransmission;
				sendStopTransmission();
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("Size match", "No");
				data.put("Diff", String.format("Total:%d, Upload:%d",
						activityList.size(), uploadedCount));
				MobclickAgent.onEvent(this, "CHECK_UPLOAD_ATIVITIES_SIZE", data);
			}
		}
	}

	private void sendMarkRunActivity(byte[] timeStamp) {
		// Marking fills the second half of a progress scale of size*2, after the upload half. With
		// 3 activities, uploads report 1-3 of 6 and marks report 4-6, passed in the parameter
		// named oldSyncState.
		syncCallback.onUpdate("markRunActivity", activityList.size(), markIndex + 1, activityList.size() * 2, activityList.size() + markIndex + 1);
		byte[] command = new byte[7];
		command[0] = 0x00;
		command[1] = 0x41;
		command[2] = seqNo;
		for (int index = 0; index < timeStamp.length; index++) {
			command[index + 3] = timeStamp[index];
		}
		Watch110iPlusConfig.DEVICE_CONFIG.writeData(command);
		requestHandler.postDelayed(stateActionRunnable, 1000);
	}

	/**
	 * Called once per mark acknowledgement; after the last activity the stop-transmission command
	 * follows.
	 */
	final void markNextRunActivity() {
		markIndex++;
		if (activityList.size() > markIndex) {
			sendMarkRunActivity(RunUtils
					.toLittleEndianTimestampBytes(activityList.get(markIndex)
							.getStartTime()));
		} else {
			syncState = SyncState.StopActivityTransmission;
			sendStopTransmission();
		}
	}

	final void sendActivityRequest() {
		byte[] command = new byte[3];
		command[0] = 0x00;
		command[1] = 0x40;
		command[2] = seqNo;
		Watch110iPlusConfig.DEVICE_CONFIG.writeData(command);
		requestHandler.postDelayed(stateActionRunnable, 1000);
	}

	/**
	 * Sends the same 0x40 command as sendActivityRequest, but schedules no follow-up runnable;
	 * sendStopCommandB is identical.
	 */
	final void sendStopCommandA() {
		byte[] command = new byte[3];
		command[0] = 0x00;
		command[1] = 0x40;
		command[2] = seqNo;
		Watch110iPlusConfig.DEVICE_CONFIG.writeData(command);
	}

	final void sendStopCommandB() {
		byte[] command = new byte[3];
		command[0] = 0x00;
		command[1] = 0x40;
		command[2] = seqNo;
		Watch110iPlusConfig.DEVICE_CONFIG.writeData(command);
	}

	final void onSyncFailed() {
		// Runs before the index and state are touched, because reportSyncStatus reads
		// activityIndex.
		reportSyncStatus("Sync Failed");
		// The failing step's ordinal is captured before syncState is overwritten and is passed as
		// the callback's last argument.
		int realSyncState = syncState.ordinal();
		syncState = SyncState.DeviceSyncError;
		syncActive = false;
		requestHandler.removeCallbacks(stateActionRunnable);
		timeoutHandler.removeCallbacks(timeoutRunnable);
		nmeaHandler.removeCallbacks(nmeaRetryRunnable);
		syncCallback.onUpdate("Sync Failed", 0, 0, 0, realSyncState);
	}
	
	/**
	 * Cancels the same three runnables as a failure, then reports the full activity count as both
	 * total and counter.
	 */
	final void onSyncComplete() {
		requestHandler.removeCallbacks(stateActionRunnable);
		timeoutHandler.removeCallbacks(timeoutRunnable);
		nmeaHandler.removeCallbacks(nmeaRetryRunnable);
		reportSyncStatus("Sync Complete");
		syncState = SyncState.End;
		syncCallback.onUpdate("Sync Complete", activityList.size(), activityList.size(), 0, 0);
	}

	private void reportSyncStatus(String msg) {
		if(msg.equals("Sync Failed")) {
			int tmpIndex = activityIndex;
			// The index is clamped to the last activity, and only a positive result is counted.
			// With 4 activities and activityIndex 6 the points of activity 3 are added; an empty
			// list gives -1, which is skipped, and index 0 is never counted.
			if(tmpIndex >= activityList.size() - 1) {
				tmpIndex = activityList.size() - 1;
			}
			if(tmpIndex > 0)
				totalNmeaRecords += activityList.get(tmpIndex).getTrack().getPoints().size();
		}
		// With the sync log disabled, nothing is logged or shown; otherwise the message is shown 2
		// s later on the calling thread's looper.
		if (!RunUtils.syncLogDisabled) {
			msg = String.format(msg + ", Total Nmea %d, Total Reconnect %d",
					totalNmeaRecords, totalReconnects);
			RunUtils.logSync(activity, msg);
			String finalMsg = msg;
			new android.os.Handler().postDelayed(new ShowMessageRunnable(
					RunSyncServiceFor110iPlus.this, finalMsg), 2000);
		}
	}

	/**
	 * Wraps all fitness records as {"inputData":[{"gid","memberID":1,"sourceName","data":[...]}]}.
	 * sourceName is the first non-null name among the records, falling back to "GoWatch110iPlus".
	 */
	final void uploadToCloud() {
		try {
			uploadSent = false;
			if (cloudDataList.size() != 0) {
				JSONObject childJSONObject = new JSONObject();
				JSONArray jsonArray = new JSONArray();

				JSONObject json = new JSONObject();
				json.put("gid", RunUtils.getAccountGid(this));
				json.put("memberID", 1);
				String sourceName = null;
				JSONArray dataArray = new JSONArray();

				for (ActivityRecord2 rr : cloudDataList) {
					if (sourceName == null) {
						sourceName = rr.getSourceName();
					}
					dataArray.put(rr.toSummaryJson());
				}
				if (sourceName == null) {
					sourceName = "GoWatch110iPlus";
				}
				json.put("sourceName", sourceName);

				json.put("data", dataArray);
				jsonArray.put(json);
				childJSONObject.put("inputData", jsonArray);
				uploadSent = true;
				GlobalState.userInfo.updateItem(RunUtils.getAccountGid(this),
						childJSONObject);
			} else {
				// An empty list or a JSONException skips the fitness upload and goes straight to
				// the activity uploads.
				nextUploadStep();
			}
		} catch (JSONException e) {
			nextUploadStep();
		}
	}

	/**
	 * Starts the activity upload pass from index 0 with a fresh retry budget; with no activities
	 * it goes straight to fetching cloud data.
	 */
	final void nextUploadStep() {
		uploadIndex = 0;
		cloudRetryCount = 0;
		if (activityList.size() == 0) {
			fetchNewDataFromCloud();
		} else {
			uploadedCount = 0;
			syncState = SyncState.UploadToCloud;
			uploadActivityAt();
		}
	}

	private void uploadActivityAt() {
		syncCallback.onUpdate("uploadActivitiesToCloud", activityList.size(), uploadIndex + 1, activityList.size() * 2, uploadIndex + 1);
		// Sport type 4 submits getAlternateUploadData instead of getUploadData.
		if (activityList.get(uploadIndex).getSportType() == 4) {
			GlobalState.userInfo.submitData(activityList.get(uploadIndex).getAlternateUploadData());
		} else {
			GlobalState.userInfo.submitData(activityList.get(uploadIndex).getUploadData());
		}
	}

	/**
	 * Advances after every result, whatever its outcome. Only the message for the last activity is
	 * inspected: an arg1 of 10001 leads to the group share, and any other value goes straight to
	 * the fetch.
	 */
	void onUploadResult(Message msg) {
		uploadIndex++;
		if (activityList.size() > uploadIndex) {
			uploadActivityAt();
		} else {
			if (msg.arg1 == 10001) {
				syncState = SyncState.BroadCast;
				GlobalState.userInfo.shareWithGroup(RunUtils.getAccountGid(this),
						nmeaJsonArray, true, false, false);
			} else {
				fetchNewDataFromCloud();
			}
		}
	}

	final void fetchNewDataFromCloud() {
		syncState = SyncState.fetchNewDataFromCloud;
		Date currentDate = new Date();
		Date startDate = new Date();
		// setDate(1) keeps the time of day, so the range runs from the first of the current month
		// at the current clock time up to now.
		startDate.setDate(1);
		GlobalState.userInfo.fetchMergedRecords(RunUtils.getAccountGid(this),
				startDate, currentDate, true);
	}

	final void finishOrContinueSync() {
		// When there are neither activities nor fitness records, transmission is stopped directly
		// without the mark step.
		if (activityList.size() == 0 && cloudDataList.size() == 0) {
			syncState = SyncState.StopActivityTransmission;
			sendStopTransmission();
		} else {
			stopOrContinueTransmission();
		}
	}

	/**
	 * Errors while broadcasting or fetching re-run the fetch, up to MAX_RETRY times, instead of
	 * failing the sync.
	 */
	final void onCloudSyncError() {
		// The post-increment compares the old value, so counts 0, 1 and 2 pass and at most three
		// re-fetches run. The short-circuit means the counter grows only while syncState is
		// BroadCast or fetchNewDataFromCloud.
		if ((syncState == SyncState.BroadCast
				|| syncState == SyncState.fetchNewDataFromCloud) && cloudRetryCount++ < MAX_RETRY) {
			fetchNewDataFromCloud();
			return;
		}
		requestHandler.removeCallbacks(stateActionRunnable);
		timeoutHandler.removeCallbacks(timeoutRunnable);
		nmeaHandler.removeCallbacks(nmeaRetryRunnable);
		reportSyncStatus("Sync Failed");
		syncActive = false;
		int realSyncState = syncState.ordinal();
		// A failure on this path is marked CloudSyncError, while onSyncFailed uses
		// DeviceSyncError, so the two causes stay apart in the state.
		syncState = SyncState.CloudSyncError;
		syncCallback.onUpdate("Sync Failed", 0, 0, 0, realSyncState);
	}

	private void finishUpload() {
		syncCallback.onUpdate("uploadActivitiesToCloud", 0, 0, 0, 0);
		syncFinishing = true;
		getCookie();
	}

	private void startUploadFlow() {
	finishUpload();
	}

	/**
	 * Ordinals are sent to SyncCallback on failure, so inserting or reordering values changes the
	 * numbers clients receive.
	 */
	public enum SyncState {
		Initial, ConnectionDevice, StartActivityTransmission, GetTotalActivityRecords, GetActivitySummary, GetActivityLap, GetTotalActivityNmeaRrcords, GetActivityNmeaData, GetTotalFitnessData, GetFitnessData, GetDeviceFirmwareVersion, SetStepGoal, GetCookie, UploadToCloud, BroadCast, fetchNewDataFromCloud, MarkRunActivity, StopActivityTransmission, DeviceSyncError, CloudSyncError, End
	}

	private AuthCallbacks.LoginCallback authCallback = new CloudAuthCallback(
			RunSyncServiceFor110iPlus.this);

	/**
	 * Used both at the start of a sync with a live connection and in finishUpload; the login
	 * result arrives through authCallback.
	 */
	final void getCookie() {
		syncState = SyncState.GetCookie;
		nmeaJsonArray = new JSONArray();
		RunUtils.startCloudSync(this,
				authCallback);
	}

	/**
	 * On failure, the shown calls pass "Sync Failed", three zeros and the failing step's ordinal.
	 * Progress calls instead pass a total, a 1-based counter and a maximum.
	 */
	public interface SyncCallback {

		void onUpdate(String state, int phase, int counter, int max,
				int oldSyncState);

	}

	/**
	 * The only public way to start a sync; it runs startSync on the bound service instance.
	 */
	public class SyncBinder extends Binder {
		public void startSync(Activity activity,
				SyncCallback syncCallback) {
			RunSyncServiceFor110iPlus.this.startSync(activity,
					syncCallback);
		}
	}
}
