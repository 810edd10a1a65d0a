/*
 * Runs a bound Android service that syncs a care watch over Bluetooth LE and then uploads the
 * results to the cloud, as a state machine kept in `state`. Each watch command is a byte array of
 * 0, an opcode, `commandSequence` and an optional payload, written through
 * `CareWatchConfig.profile.writeData`, and most writes then post `stateDispatchTask` on
 * `timeoutHandler`. The request methods set `state` before writing, while replies, timeouts and
 * cloud callbacks are handled by the receiver, task and callback objects built in the constructor,
 * each given this instance. Per-activity steps walk `activities` with separate cursors for the
 * device read, cloud upload and marking. Failures cancel the timers and report the failing state's
 * ordinal to the `SyncListener`.
 */
package com.melridor.run.second.ble.sync;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.melridor.run.second.ble.gatt.CareWatchConfig;
import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.data.ActivityRecord2;
import com.melridor.run.second.data.StepGoalRecord;
import com.melridor.run.second.notification.NotificationListenerForRUN;
import com.melridor.run.second.ui.data.ActivitySummary;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.io.GetFreeSpace;

public class RunSyncServiceForCareWatch extends Service {

	// Third byte of every command sent to the watch.
	protected static byte commandSequence;

	Activity hostActivity;
	JSONArray broadcastItems;
	int timeoutSeconds;

	/**
	 * Caps the extra cloud fetch attempts in `onCloudError`.
	 */
	final int maxRetries;
	private final int maxPacketRetries;

	int uploadIndex;
	private final int maxNmeaRetries;
	/**
	 * Receives every progress report; the event string names the step, for example "UpdateNmea",
	 * "markRunActivity", "uploadActivitiesToCloud", "Sync Failed" or "Sync Complete", and for
	 * failures `dev` carries the failed state's ordinal.
	 */
	public interface SyncListener{
		public void onSyncProgress(String event, int total, int curIndex, int speed, int dev);
	}


	/**
	 * Failure reports send `ordinal()` of these constants, so adding or reordering constants
	 * changes the numbers listeners receive.
	 */
	public enum SyncState{
		Initial,
		ConnectionDevice,

		StartActivityTransmission,

		GetTotalActivityRecords,
		GetActivitySummary,

		GetActivityLap,
		GetTotalActivityNmeaRrcords,
		GetActivityNmeaData,

		GetTotalFitnessData,
		GetFitnessData,
		GetDeviceFirmwareVersion,
		SetStepGoal,
		GetCookie,
		UploadToCloud,
		BroadCast,
		fetchNewDataFromCloud,
		MarkRunActivity,
		StopActivityTransmission,
		DeviceSyncError,
		CloudSyncError,
		End
	}

	int fitnessIndex;
	int fitnessTotal;
	SyncState state;
	SyncListener listener;
	Handler notificationRetryHandler;
	final Runnable notificationRetryTask;
	int retryCount;
	boolean waitingForData;
	int packetCount;
	int fitnessReceivedCount;
	String responseBuffer;
	Handler nmeaHandler;
	Runnable nmeaPollTask;
	Handler fitnessHandler;
	Runnable fitnessDataTask;
	Handler timeoutHandler;
	Runnable stateDispatchTask;
	StringBuilder dataBuilder;
	boolean receiving;
	int lastIndex;
	/**
	 * Activity list read from the watch; `activityIndex`, `cloudUploadIndex` and `markIndex` each
	 * walk it in a different phase.
	 */
	ArrayList<ActivityRecord> activities;
	ArrayList<ActivityRecord2> fitnessRecords;
	int activityIndex;
	private int cloudUploadIndex;
	private int cloudRetryCount;
	private int markIndex;
	String storagePath;
	boolean syncing;
	private Handler scanHandler;
	private Runnable scanTimeoutTask;
	private BluetoothAdapter.LeScanCallback scanCallback;
	private BluetoothAdapter bluetoothAdapter;
	private BroadcastReceiver receiver;
	private int totalNmeaRecords;
	int totalReconnects;
	int reconnectCount;
	/**
	 * True only after `uploadLaps` has handed a lap payload to the cloud, which makes
	 * `stopOrContinueTransmission` skip the upload-size check.
	 */
	private boolean uploadPending;
	boolean cloudStarted;
	/**
	 * Reset to 0 in `uploadNextOrFinish` and compared with `activities.size()` in
	 * `checkUploadSize` before activities are marked.
	 */
	int uploadedCount;

	/**
	 * Lists the broadcast actions that `receiver` handles; registered on each bind in `onBind`.
	 */
	private static IntentFilter buildFilter(){
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("ACTION_DISCONNECT_CARE_WATCH");
		intentfilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_WATCH");
		intentfilter.addAction("ACTION_DATA_AVAILABLE_CARE_WATCH");
		intentfilter.addAction("ACTION_BATTERY_DATA_CARE_WATCH");

		intentfilter.addAction("ACTION_GET_RSSI_CARE_WATCH");

		return intentfilter;
	}

	/**
	 * Gives bound clients access to the private `startSync`.
	 */
	public class SyncBinder  extends Binder {

		public void startSync(Activity mActivity, SyncListener listener){
			RunSyncServiceForCareWatch.this.startSync(mActivity, listener);
		}
	}

	private AuthCallbacks.LoginCallback loginCallback;
	Handler messageHandler;

	/**
	 * Attaches the service context to the shared profile, picks a storage path, initialises the
	 * profile only when it has no adapter yet, and registers the receiver before returning a new
	 * binder.
	 */
	public IBinder onBind(Intent intent) {
		CareWatchConfig.profile.setServiceContext(this);
		storagePath = GetFreeSpace.getPath_with_EnoughSpace(0L, this);

		if(CareWatchConfig.profile.bluetoothAdapter == null){
			CareWatchConfig.profile.init();
		}

		registerReceiver(receiver, buildFilter());
		return new SyncBinder();
	}

	public boolean onUnbind(Intent intent) {
		CareWatchConfig.profile.setIncomingBusy(false);
		// `unregisterReceiver` throws `IllegalArgumentException` for a receiver that is not
		// registered; that exception is swallowed so unbinding still completes.
		try{
			unregisterReceiver(receiver);
		}
		catch(IllegalArgumentException illegalargumentexception){
		}

		return super.onUnbind(intent);
	}

	/**
	 * Resets the per-run counters and flags, then either starts an LE scan bounded by
	 * `scanTimeoutTask` after 5 s when the watch is not connected, or goes straight to the cloud
	 * cookie request when it is.
	 */
	private void startSync(Activity activity, SyncListener syncListener){

		hostActivity = activity;

		RunUtils.logSync(hostActivity, "Care Watch start sync");

		this.totalNmeaRecords = 0;
		this.totalReconnects = 0;

		syncing = true;
		listener = syncListener;
		retryCount = 0;
		cloudStarted = false;

		if(!CareWatchConfig.profile.isConnected()){
			state = RunSyncServiceForCareWatch.SyncState.ConnectionDevice;
			bluetoothAdapter = ((BluetoothManager)hostActivity.getSystemService(BLUETOOTH_SERVICE)).getAdapter();

			bluetoothAdapter.startLeScan(scanCallback);

			scanHandler.postDelayed(scanTimeoutTask, 5000);
		}else{
			requestCookie();
		}

	}
	/**
	 * Ends the scan and its timeout, arms `notificationRetryTask` to run after 60 s, then asks the
	 * notification listener to connect the watch.
	 */
	void finishScan(){

		bluetoothAdapter.stopLeScan(scanCallback);
		scanHandler.removeCallbacks(scanTimeoutTask);
		notificationRetryHandler.postDelayed(notificationRetryTask, 60000);

		NotificationListenerForRUN.connectCareWatch(true);

	}

	// Record layout: type byte, then little-endian 4-byte fields starting at offsets 1, 5, 9, 13, 25 and 29, then a byte at 33.
	private ActivitySummary parseSummaryRecord(byte paramArrayOfByte[])
	{
		int i6 = paramArrayOfByte[0] & 0xff;
		byte abyte0[] = new byte[4];
		for (int j = 0; j < abyte0.length; j++)
			abyte0[j] = paramArrayOfByte[j + 1];

		byte abyte1[] = new byte[4];
		for (int k = 0; k < abyte1.length; k++)
			abyte1[k] = paramArrayOfByte[k + 1 + 4];

		byte abyte2[] = new byte[4];
		for (int l = 0; l < abyte2.length; l++)
			abyte2[l] = paramArrayOfByte[l + 1 + 4 + 4];

		byte abyte3[] = new byte[4];
		for (int i1 = 0; i1 < abyte3.length; i1++)
			abyte3[i1] = paramArrayOfByte[i1 + 1 + 4 + 4 + 4];

		byte abyte4[] = new byte[4];
		for (int j1 = 0; j1 < abyte4.length; j1++)
			abyte4[j1] = paramArrayOfByte[j1 + 1 + 4 + 4 + 4 + 4 + 4 + 4];

		byte abyte5[] = new byte[4];
		for (int k1 = 0; k1 < abyte5.length; k1++)
			abyte5[k1] = paramArrayOfByte[k1 + 1 + 4 + 4 + 4 + 4 + 4 + 4 + 4];

		byte abyte6 = paramArrayOfByte[33];
		// Mapping: offset 1 is start time in seconds, turned into a GMT string; 5 is duration
		// (int); 9 is speed (float); 13 is distance (float); 25 is max speed (float); 29 is steps
		// (int). Bytes 17 to 24 are not read, and the array must hold at least 34 bytes.
		Object obj = RunUtils.formatTimeGmt(new Date(1000L * (long)ByteBuffer.wrap(abyte0).order(ByteOrder.LITTLE_ENDIAN).getInt()));
		float f1 = ByteBuffer.wrap(abyte3).order(ByteOrder.LITTLE_ENDIAN).getFloat();
		int l1 = ByteBuffer.wrap(abyte1).order(ByteOrder.LITTLE_ENDIAN).getInt();
		float f2 = ByteBuffer.wrap(abyte2).order(ByteOrder.LITTLE_ENDIAN).getFloat();
		float f3 = ByteBuffer.wrap(abyte4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
		int i2 = ByteBuffer.wrap(abyte5).order(ByteOrder.LITTLE_ENDIAN).getInt();

		ActivitySummary activitysummary = new ActivitySummary();
		activitysummary.setStartTime(((String) (obj)));
		activitysummary.setDistance(String.valueOf(f1));
		activitysummary.setDuration(String.valueOf(l1));
		activitysummary.setSpeed(String.valueOf(f2));
		activitysummary.setMaxSpeed(String.valueOf(f3));
		activitysummary.setSteps(String.valueOf(i2));
		activitysummary.setSubType(String.valueOf(i6));
		// `String.valueOf(byte)` prints the signed value, so the heart-rate byte appears in the
		// range -128 to 127.
		activitysummary.setAvgHeartbeats(String.valueOf(abyte6));
		return activitysummary;
	}

	/**
	 * Reads the same fields at the same offsets as `parseSummaryRecord`, plus max heart rate at
	 * byte 35 and min heart rate at 36, so records need at least 37 bytes. Only types 0x14 to 0x18
	 * set a sub type; any other type leaves it unset.
	 */
	final ActivitySummary parseRecord(byte paramArrayOfByte[])
	{
		int i6 = paramArrayOfByte[0] & 0xff;
		byte abyte0[] = new byte[4];
		for (int j = 0; j < abyte0.length; j++)
			abyte0[j] = paramArrayOfByte[j + 1];

		byte abyte1[] = new byte[4];
		for (int k = 0; k < abyte1.length; k++)
			abyte1[k] = paramArrayOfByte[k + 1 + 4];

		byte abyte2[] = new byte[4];
		for (int l = 0; l < abyte2.length; l++)
			abyte2[l] = paramArrayOfByte[l + 1 + 4 + 4];

		byte abyte3[] = new byte[4];
		for (int i1 = 0; i1 < abyte3.length; i1++)
			abyte3[i1] = paramArrayOfByte[i1 + 1 + 4 + 4 + 4];

		byte abyte4[] = new byte[4];
		for (int j1 = 0; j1 < abyte4.length; j1++)
			abyte4[j1] = paramArrayOfByte[j1 + 1 + 4 + 4 + 4 + 4 + 4 + 4];

		byte abyte5[] = new byte[4];
		int k1 = 0;
		// Each pass copies one steps byte from offsets 29 to 32; once all four are copied the same
		// pass builds and returns the summary, so the loop never exits any other way.
		do
		{
			if (k1 >= abyte5.length)
			{
				byte abyte6 = paramArrayOfByte[33];
				byte abyte7 = paramArrayOfByte[35];
				byte abyte8 = paramArrayOfByte[36];

				Object obj = RunUtils.formatTimeGmt(new Date(1000L * (long)ByteBuffer.wrap(abyte0).order(ByteOrder.LITTLE_ENDIAN).getInt()));
				float f1 = ByteBuffer.wrap(abyte3).order(ByteOrder.LITTLE_ENDIAN).getFloat();
				int l1 = ByteBuffer.wrap(abyte1).order(ByteOrder.LITTLE_ENDIAN).getInt();
				float f2 = ByteBuffer.wrap(abyte2).order(ByteOrder.LITTLE_ENDIAN).getFloat();
				float f3 = ByteBuffer.wrap(abyte4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
				int i2 = ByteBuffer.wrap(abyte5).order(ByteOrder.LITTLE_ENDIAN).getInt();

				ActivitySummary activitysummary = new ActivitySummary();
				activitysummary.setStartTime(((String) (obj)));
				activitysummary.setDistance(String.valueOf(f1));
				activitysummary.setDuration(String.valueOf(l1));
				activitysummary.setSpeed(String.valueOf(f2));
				activitysummary.setMaxSpeed(String.valueOf(f3));
				activitysummary.setSteps(String.valueOf(i2));
				// Watch summary record types 0x14..0x18 are stored as 240..244.
				switch(i6){
					case 0x14:
						activitysummary.setSubType(String.valueOf(240));
						break;
					case 0x15:
						activitysummary.setSubType(String.valueOf(241));
						break;
					case 0x16:
						activitysummary.setSubType(String.valueOf(242));
						break;
					case 0x17:
						activitysummary.setSubType(String.valueOf(243));
						break;
					case 0x18:
						activitysummary.setSubType(String.valueOf(244));
						break;
				}

				activitysummary.setAvgHeartbeats(String.valueOf(abyte6));
				activitysummary.setMaxHeartRate(String.valueOf(abyte7));
				activitysummary.setMinHeartRate(String.valueOf(abyte8));
				return activitysummary;
			}
			abyte5[k1] = paramArrayOfByte[k1 + 1 + 4 + 4 + 4 + 4 + 4 + 4 + 4];
			k1++;
		} while (true);
	}


	/**
	 * Clears the list before sending opcode 48, so entries from an earlier pass do not stay, then
	 * arms the 1 s dispatch timeout.
	 */
	final void requestActivityList()
	{
		activities.clear();

		byte abyte0[] = new byte[3];
		abyte0[0] = 0;
		abyte0[1] = 48;
		abyte0[2] = commandSequence;
		CareWatchConfig.profile.writeData(abyte0);
		timeoutHandler.postDelayed(stateDispatchTask, 1000);
	}

	/**
	 * With no activities the device phase jumps to the firmware version; otherwise it starts at
	 * activity 0, keyed by its start time as 4 little-endian bytes.
	 */
	final void startActivitySync()
	{
		if (activities.size() == 0)
		{
			state = RunSyncServiceForCareWatch.SyncState.GetDeviceFirmwareVersion;
			requestFirmwareVersion();
		} else
		{
			state = RunSyncServiceForCareWatch.SyncState.GetActivitySummary;
			activityIndex = 0;
			requestActivitySummary(RunUtils.toLittleEndianTimestampBytes(((ActivityRecord)activities.get(activityIndex)).getStartTime()));
		}
	}

	/**
	 * Resets `reconnectCount` so each activity's reconnects are counted separately. The frame is
	 * 0, 50, sequence, then the timestamp at bytes 3 to 6; the copy loop assumes at most 4
	 * timestamp bytes.
	 */
	private void requestActivitySummary(byte abyte0[])
	{
		reconnectCount = 0;
		RunUtils.logSync(hostActivity, " >> start sync activity");
		byte abyte1[] = new byte[7];
		abyte1[0] = 0;
		abyte1[1] = 50;
		abyte1[2] = commandSequence;
		for (int i = 0; i < abyte0.length; i++)
			abyte1[i + 3] = abyte0[i];

		CareWatchConfig.profile.writeData(abyte1);
		timeoutHandler.postDelayed(stateDispatchTask, 1000);
	}

	/**
	 * Sport type 2 skips the lap request and goes straight to the NMEA record count; any other
	 * type sends opcode 52 for laps.
	 */
	final void requestActivityLap()
	{
		if (((ActivityRecord)activities.get(activityIndex)).getSportType() == 2)
		{
			requestNmeaRecordCount();
		} else
		{
			state = RunSyncServiceForCareWatch.SyncState.GetActivityLap;
			sendLapRequest(RunUtils.toLittleEndianTimestampBytes(((ActivityRecord)activities.get(activityIndex)).getStartTime()));
		}
	}

	private void sendLapRequest(byte abyte0[])
	{
		byte abyte1[] = new byte[7];
		abyte1[0] = 0;
		abyte1[1] = 52;
		abyte1[2] = commandSequence;
		for (int i = 0; i < abyte0.length; i++)
			abyte1[i + 3] = abyte0[i];

		CareWatchConfig.profile.writeData(abyte1);
		timeoutHandler.postDelayed(stateDispatchTask, 1000);
	}

	final void requestNmeaRecordCount()
	{
		state = RunSyncServiceForCareWatch.SyncState.GetTotalActivityNmeaRrcords;
		sendNmeaRecordCount(RunUtils.toLittleEndianTimestampBytes(((ActivityRecord)activities.get(activityIndex)).getStartTime()));
	}

	/**
	 * Opcode 54 gets a 30 s timeout instead of the usual 1 s.
	 */
	private void sendNmeaRecordCount(byte abyte0[])
	{
		byte abyte1[] = new byte[7];
		abyte1[0] = 0;
		abyte1[1] = 54;
		abyte1[2] = commandSequence;
		for (int i = 0; i < abyte0.length; i++)
			abyte1[i + 3] = abyte0[i];

		CareWatchConfig.profile.writeData(abyte1);
		timeoutHandler.postDelayed(stateDispatchTask, 30000);
	}

	/**
	 * An activity with an NMEA count of 0 is finished at once without sending any data request.
	 */
	final void requestNmeaData()
	{
		state = RunSyncServiceForCareWatch.SyncState.GetActivityNmeaData;
		if (((ActivityRecord)activities.get(activityIndex)).getNmeaCount() == 0)
			finishActivityNmea();
		else
			sendNmeaChunk(RunUtils.toLittleEndianTimestampBytes(((ActivityRecord)activities.get(activityIndex)).getStartTime()), 0, ((ActivityRecord)activities.get(activityIndex)).getNmeaCount());
	}

	/**
	 * Arguments are the timestamp bytes, a start index and a count. Frame: bytes 3 to 6 timestamp,
	 * 7 to 10 three times the start, 11 to 14 count minus one, then fixed 5, 0, 3, 0. For start 0
	 * and count 30, bytes 7 to 10 are 0 and bytes 11 to 14 hold 29.
	 */
	final void sendNmeaChunk(byte paramArrayOfByte[], int paramInt1, int paramInt2)
	{
		// Cancels any pending poll first so only one `nmeaPollTask` is queued at a time.
		nmeaHandler.removeCallbacks(nmeaPollTask);
		listener.onSyncProgress("UpdateNmea", activities.size(), 1 + activityIndex, paramInt2, 0);
		uploadIndex = 0;
		byte abyte0[] = new byte[19];
		abyte0[0] = 0;
		abyte0[1] = 60;
		abyte0[2] = commandSequence;
		for (int i = 0; i < paramArrayOfByte.length; i++)
			abyte0[i + 3] = paramArrayOfByte[i];

		byte[] abyte1 = RunUtils.intToBytes(3 * paramInt1, ByteOrder.LITTLE_ENDIAN);
		for (int j = 0; j < abyte1.length; j++)
			abyte0[j + 3 + 4] = abyte1[j];

		byte[] abyte2 = RunUtils.intToBytes(-1 + paramInt2, ByteOrder.LITTLE_ENDIAN);
		for (int k = 0; k < abyte2.length; k++)
			abyte0[k + 3 + 4 + 4] = abyte2[k];

		abyte0[15] = 5;
		abyte0[16] = 0;
		abyte0[17] = 3;
		abyte0[18] = 0;

		// The write is skipped while disconnected, but the poll is still posted, so `nmeaPollTask`
		// runs after 1 s either way.
		if(CareWatchConfig.profile.isConnected())
			CareWatchConfig.profile.writeData(abyte0);
		nmeaHandler.postDelayed(nmeaPollTask, 1000);
	}

	final void finishActivityNmea()
	{
		// The stored count is divided by 3 for the log and the totals, so a count of 90 is
		// reported as 30 records.
		int i = ((ActivityRecord)activities.get(activityIndex)).getNmeaCount() / 3;
		RunUtils.logSync(hostActivity, String.format("    Total Activity Nmea Records %d, Reconnect %d", new Object[] {
				Integer.valueOf(i), Integer.valueOf(reconnectCount)
		}));

		totalReconnects = totalReconnects + reconnectCount;
		totalNmeaRecords = i + totalNmeaRecords;

		activityIndex = 1 + activityIndex;
		// With activities left, it moves to the next summary. When `RunUtils.syncInProgress` is
		// set and the list was not empty, it requests the activity list again from index 0.
		// Otherwise the device phase moves on to the firmware version.
		if (activities.size() > activityIndex)
		{
			state = RunSyncServiceForCareWatch.SyncState.GetActivitySummary;
			requestActivitySummary(RunUtils.toLittleEndianTimestampBytes(((ActivityRecord)activities.get(activityIndex)).getStartTime()));
		} else
		if (RunUtils.syncInProgress && activities.size() > 0)
		{
			activityIndex = 0;
			state = RunSyncServiceForCareWatch.SyncState.GetTotalActivityRecords;
			requestActivityList();
		} else
		{
			state = RunSyncServiceForCareWatch.SyncState.GetDeviceFirmwareVersion;
			requestFirmwareVersion();
		}
	}

	/**
	 * Zeroes both fitness counters before opcode 67, so totals from an earlier run cannot leak in.
	 */
	final void requestLapCount()
	{
		fitnessTotal = 0;
		fitnessReceivedCount = 0;
		byte abyte0[] = new byte[3];
		abyte0[0] = 0;
		abyte0[1] = 67;
		abyte0[2] = commandSequence;
		CareWatchConfig.profile.writeData(abyte0);
		timeoutHandler.postDelayed(stateDispatchTask, 1000);
	}

	/**
	 * A total of 0 skips the fitness request and goes to the activity list. Otherwise opcode 69
	 * asks for records from 0 to `fitnessTotal` as two little-endian shorts, followed by 5, 0, and
	 * the pending fitness task is replaced by a new one 1 s out.
	 */
	final void requestFitnessData()
	{
		fitnessRecords.clear();
		if(fitnessTotal == 0){
			state = RunSyncServiceForCareWatch.SyncState.GetTotalActivityRecords;
			requestActivityList();
		}else {
			fitnessHandler.removeCallbacks(fitnessDataTask);
			fitnessIndex = 0;
			byte abyte0[] = new byte[9];
			abyte0[0] = 0;
			abyte0[1] = 69;
			abyte0[2] = commandSequence;
			byte[] abyte1 = RunUtils.shortToBytes(0, ByteOrder.LITTLE_ENDIAN);
			abyte0[3] = abyte1[0];
			abyte0[4] = abyte1[1];
			byte abyte2[] = RunUtils.shortToBytes(fitnessTotal, ByteOrder.LITTLE_ENDIAN);
			abyte0[5] = abyte2[0];
			abyte0[6] = abyte2[1];
			abyte0[7] = 5;
			abyte0[8] = 0;
			CareWatchConfig.profile.writeData(abyte0);

			fitnessHandler.postDelayed(fitnessDataTask, 1000);
		}
	}

	private void requestFirmwareVersion()
	{
		byte bytes[] = new byte[4];
		bytes[0] = 0;
		bytes[1] = 13;
		bytes[2] = commandSequence;
		// Opcode 13 carries one argument byte, 1.
		bytes[3] = 1;
		CareWatchConfig.profile.writeData(bytes);
		timeoutHandler.postDelayed(stateDispatchTask, 1000);
	}

	final void requestStepGoal()
	{
		state = RunSyncServiceForCareWatch.SyncState.SetStepGoal;
		sendStepGoal();
	}

	/**
	 * Uses the latest stored step goal, or 10000 when none is stored, and clamps it to 1000..20000
	 * before writing it little-endian from byte 4. A stored 25000 is sent as 20000 and a stored
	 * 500 as 1000.
	 */
	private void sendStepGoal()
	{
		byte bytes[] = new byte[8];
		bytes[0] = 0;
		bytes[1] = 17;
		bytes[2] = commandSequence;
		bytes[3] = 3;
		int i = 10000;

		StepGoalRecord record = RunUtils.deviceManager.getLatestStepGoal();
		if(record != null){
			i = record.getStepGoal();
		}
		if(i > 20000){
			i = 20000;
		}

		if(i < 1000){
			i = 1000;
		}

		byte byteArray[] = RunUtils.intToBytes(i, ByteOrder.LITTLE_ENDIAN);
		for (int j = 0; j < byteArray.length; j++)
			bytes[j + 4] = byteArray[j];

		CareWatchConfig.profile.writeData(bytes);
		timeoutHandler.postDelayed(stateDispatchTask, 1000);
	}

	final void beginUploadFlow()
	{
		beginCloudFlow();
	}


	/**
	 * Marks the shared profile as busy with incoming data; `onUnbind` clears the flag.
	 */
	final void startTransmission(){
		CareWatchConfig.profile.setIncomingBusy(true);
		state = RunSyncServiceForCareWatch.SyncState.StartActivityTransmission;
		sendActivityTransmissionStart();
	}

	private void sendActivityTransmissionStart()
	{
		byte abyte0[] = new byte[3];
		abyte0[0] = 0;
		abyte0[1] = 56;
		abyte0[2] = commandSequence;
		CareWatchConfig.profile.writeData(abyte0);
		timeoutHandler.postDelayed(stateDispatchTask, 1000);
	}

	private void sendStopTransmission()
	{
		byte abyte0[] = new byte[3];
		abyte0[0] = 0;
		abyte0[1] = 62;
		abyte0[2] = commandSequence;
		CareWatchConfig.profile.writeData(abyte0);
		timeoutHandler.postDelayed(stateDispatchTask, 1000);
	}



	/**
	 * When no lap payload was uploaded, it checks the upload count first. Otherwise, with sync
	 * logging disabled it sends opcode 73 and leaves `state` as it is; with logging on it sends
	 * the stop command.
	 */
	private void stopOrContinueTransmission(){
		if(!uploadPending){
			checkUploadSize();

		}else {
			if(RunUtils.syncLogDisabled){
				byte abyte0[] = new byte[3];
				abyte0[0] = 0;
				abyte0[1] = 73;
				abyte0[2] = commandSequence;
				CareWatchConfig.profile.writeData(abyte0);
				timeoutHandler.postDelayed(stateDispatchTask, 1000);
			}else {
				state = SyncState.StopActivityTransmission;
				sendStopTransmission();
			}
		}
	}


	/**
	 * An empty list stops at once. When every activity was counted as uploaded, marking starts at
	 * index 0; otherwise it stops. Either way an analytics event records the result, for example
	 * "Total:5, Upload:3" on a mismatch.
	 */
	final void checkUploadSize(){
		if(activities.size() == 0){
			state = SyncState.StopActivityTransmission;
			sendStopTransmission();
		}else {
			if(uploadedCount == activities.size()){
				state = SyncState.MarkRunActivity;

				markIndex = 0;
				sendMarkRunActivity(RunUtils.toLittleEndianTimestampBytes(((ActivityRecord)activities.get(markIndex)).getStartTime()));

				HashMap<String, String> hashmap = new HashMap<>();
				hashmap.put("Size match", "Yes");
				com.umeng.analytics.MobclickAgent.onEvent(this, "CHECK_UPLOAD_ATIVITIES_SIZE", hashmap);
			}else {
				state = SyncState.StopActivityTransmission;
				sendStopTransmission();

				HashMap<String, String> hashmap = new HashMap<>();
				hashmap.put("Size match", "No");
				hashmap.put("Diff", String.format("Total:%d, Upload:%d", activities.size(), uploadedCount));
				com.umeng.analytics.MobclickAgent.onEvent(this, "CHECK_UPLOAD_ATIVITIES_SIZE", hashmap);
			}
		}
	}

	private void sendMarkRunActivity(byte abyte0[])
	{
		// Progress covers two phases of `activities.size()` steps each, with uploads first and
		// marking second; with 4 activities, marking index 1 reports step 6 of 8.
		listener.onSyncProgress("markRunActivity", activities.size(), 1 + markIndex,  activities.size()*2, activities.size() + markIndex + 1);
		byte abyte1[] = new byte[7];
		abyte1[0] = 0;
		abyte1[1] = 65;
		abyte1[2] = commandSequence;
		for (int i = 0; i < abyte0.length; i++)
			abyte1[i + 3] = abyte0[i];

		CareWatchConfig.profile.writeData(abyte1);
		timeoutHandler.postDelayed(stateDispatchTask, 1000);
	}

	/**
	 * Advances to the next activity to mark; after the last one the transmission is stopped.
	 */
	final void markNextRunActivity()
	{
		markIndex = 1 + markIndex;
		if (activities.size() > markIndex)
		{
			sendMarkRunActivity(RunUtils.toLittleEndianTimestampBytes(((ActivityRecord)activities.get(markIndex)).getStartTime()));
		} else
		{
			state = RunSyncServiceForCareWatch.SyncState.StopActivityTransmission;
			sendStopTransmission();
		}
	}

	/**
	 * Sends end-of-transmission opcode 64 and arms the 1 s timeout; the next two methods send the
	 * same frame without a timeout.
	 */
	final void sendTransmissionEnd()
	{
		byte abyte0[] = new byte[3];
		abyte0[0] = 0;
		abyte0[1] = 64;
		abyte0[2] = commandSequence;
		CareWatchConfig.profile.writeData(abyte0);
		timeoutHandler.postDelayed(stateDispatchTask, 1000);
	}

	final void sendTransmissionEndSilently()
	{
		byte abyte0[] = new byte[3];
		abyte0[0] = 0;
		abyte0[1] = 64;
		abyte0[2] = commandSequence;
		CareWatchConfig.profile.writeData(abyte0);
	}

	final void sendTransmissionEndNoWait()
	{
		byte abyte0[] = new byte[3];
		abyte0[0] = 0;
		abyte0[1] = 64;
		abyte0[2] = commandSequence;
		CareWatchConfig.profile.writeData(abyte0);
	}

	/**
	 * Reads the ordinal before `state` is overwritten so the listener learns which step failed,
	 * then cancels the timeout, notification-retry and NMEA poll callbacks.
	 */
	final void onSyncFailed()
	{
		reportSync("Sync Failed");
		int i = state.ordinal();
		state = RunSyncServiceForCareWatch.SyncState.DeviceSyncError;
		syncing = false;
		timeoutHandler.removeCallbacks(stateDispatchTask);
		notificationRetryHandler.removeCallbacks(notificationRetryTask);
		nmeaHandler.removeCallbacks(nmeaPollTask);
		listener.onSyncProgress("Sync Failed", 0, 0, 0, i);

	}

	/**
	 * Cancels the same three callbacks as the failure path before reporting completion with the
	 * full activity count.
	 */
	final void onSyncComplete()
	{
		timeoutHandler.removeCallbacks(stateDispatchTask);
		notificationRetryHandler.removeCallbacks(notificationRetryTask);
		nmeaHandler.removeCallbacks(nmeaPollTask);
		reportSync("Sync Complete");
		state = RunSyncServiceForCareWatch.SyncState.End;
		listener.onSyncProgress("Sync Complete", activities.size(), activities.size(), 0, 0);

	}

	/**
	 * On failure, adds the track point count of the activity at `activityIndex`, capped to the
	 * last list index, to the NMEA total. With 5 activities and index 7 it uses index 4, and index
	 * 0 adds nothing. The report is logged and also posted as a `WatchMessageTask` 2 s later, but
	 * only when sync logging is enabled.
	 */
	private void reportSync(String s){
		if (s.equals("Sync Failed"))
		{
			int i = RunSyncServiceForCareWatch.this.activityIndex;
			if (RunSyncServiceForCareWatch.this.activityIndex >= -1 + RunSyncServiceForCareWatch.this.activities.size())
				i = -1 + RunSyncServiceForCareWatch.this.activities.size();
			if (i > 0)
			{
				int j = RunSyncServiceForCareWatch.this.totalNmeaRecords;
				RunSyncServiceForCareWatch.this.totalNmeaRecords = j + ((ActivityRecord)RunSyncServiceForCareWatch.this.activities.get(i)).getTrack().getPoints().size();
			}
		}

		if(!RunUtils.syncLogDisabled){
			String report = String.format( new StringBuilder(s).append(", Total Nmea %d, Total Reconnect %d").toString(),
					Integer.valueOf(RunSyncServiceForCareWatch.this.totalNmeaRecords), Integer.valueOf(RunSyncServiceForCareWatch.this.totalReconnects));
			RunUtils.logSync(hostActivity, report );
			(new Handler()).postDelayed(new WatchMessageTask(this, report), 2000L);
		}
	}

	/**
	 * Builds {"inputData":[{"gid","memberID":1,"sourceName","data":[lap summaries]}]}, where
	 * sourceName is the first non-null source among the records, or "CareWatch" if there is none.
	 * With no records, or on a JSON error, it goes straight to the activity uploads.
	 */
	final void uploadLaps()
	{
		try{
			uploadPending = false;
			if(fitnessRecords.size() != 0){
				JSONObject payload = new JSONObject();
				JSONArray inputData = new JSONArray();
				JSONObject watchLapData = new JSONObject();
				watchLapData.put("gid", Integer.valueOf(RunUtils.getAccountGid(this)));
				watchLapData.put("memberID", Integer.valueOf(1));

				JSONArray lapArray = new JSONArray();
				String sourceName = null;
				for(ActivityRecord2 record2 : fitnessRecords){
					if(sourceName == null){
						sourceName = record2.getSourceName();
					}
					lapArray.put(record2.toSummaryJson());
				}

				watchLapData.put("sourceName", sourceName == null ? "CareWatch" : sourceName);
				watchLapData.put("data", lapArray);
				inputData.put(watchLapData);
				payload.put("inputData", inputData);

				// Set just before submitting, so a JSON failure above leaves it false.
				uploadPending = true;
				GlobalState.userInfo.updateItem(RunUtils.getAccountGid(this), payload);
			}else {
				uploadNextOrFinish();
			}
		}catch(JSONException ex){
			uploadNextOrFinish();
		}
	}

	 /**
	  * Resets the upload cursor and the cloud retry counter; an empty list goes straight to
	  * fetching cloud data.
	  */
	 final void uploadNextOrFinish()
	{

		cloudUploadIndex = 0;
		cloudRetryCount = 0;
		if (activities.size() == 0){
			fetchNewDataFromCloud();
		}else {
			uploadedCount = 0;
			state = RunSyncServiceForCareWatch.SyncState.UploadToCloud;
			uploadActivity();
		}
	}

	private void uploadActivity(){
		listener.onSyncProgress("uploadActivitiesToCloud", activities.size(), 1 + cloudUploadIndex,  activities.size()*2, cloudUploadIndex + 1);
		// Sport type 4 submits its alternate upload data; every other type submits the regular
		// upload data.
		if(activities.get(cloudUploadIndex).getSportType() == 4){
			GlobalState.userInfo.submitData(activities.get(cloudUploadIndex).getAlternateUploadData());
		}else {
			GlobalState.userInfo.submitData(activities.get(cloudUploadIndex).getUploadData());
		}
	}

	/**
	 * Advances the upload cursor after each result. After the last activity, a result code of
	 * 10001 shares `broadcastItems` with the group; any other code fetches cloud data instead.
	 */
	void onUploadResult(Message message){
		cloudUploadIndex = 1 + cloudUploadIndex;
		if(activities.size() > cloudUploadIndex){
			uploadActivity();

		} else if(message.arg1 == 10001){
			state = RunSyncServiceForCareWatch.SyncState.BroadCast;
			GlobalState.userInfo.shareWithGroup(RunUtils.getAccountGid(this), broadcastItems, true, false, false);
		}else {
			fetchNewDataFromCloud();
		}
	}

	final void fetchNewDataFromCloud(){
		state = RunSyncServiceForCareWatch.SyncState.fetchNewDataFromCloud;
		// Asks for records from day 1 of the current month to now; `setDate(1)` keeps the current
		// time of day, so the range starts at that time on the 1st.
		Date end = new Date();
		Date begin = new Date();
		begin.setDate(1);
		GlobalState.userInfo.fetchMergedRecords(RunUtils.getAccountGid(this), begin, end, true);
	}

	/**
	 * Stops straight away when neither activities nor fitness records were read; otherwise it
	 * continues through the upload-dependent branch.
	 */
	final void stopOrContinue(){
		if(activities.size() == 0 && fitnessRecords.size() == 0){
			state = RunSyncServiceForCareWatch.SyncState.StopActivityTransmission;
			sendStopTransmission();

		}else {
			stopOrContinueTransmission();
		}
	}

	final void onCloudError()
	{
		// Errors during broadcast or fetch retry the fetch, up to maxRetries times, without failing
		// the sync. Later errors, or errors in any other state, stop all timers and report the
		// failed state's ordinal.
		if((state == RunSyncServiceForCareWatch.SyncState.BroadCast || state == RunSyncServiceForCareWatch.SyncState.fetchNewDataFromCloud) && cloudRetryCount++ < maxRetries){
			fetchNewDataFromCloud();

		}else {
			timeoutHandler.removeCallbacks(stateDispatchTask);
			notificationRetryHandler.removeCallbacks(notificationRetryTask);
			nmeaHandler.removeCallbacks(nmeaPollTask);
			reportSync("Sync Failed");
			syncing = false;
			int ordinal = state.ordinal();

			state = RunSyncServiceForCareWatch.SyncState.CloudSyncError;
			listener.onSyncProgress("Sync Failed", 0, 0, 0, ordinal);
		}

	}




	/**
	 * Sends a zeroed progress event so the UI shows the upload step before the cookie request
	 * starts.
	 */
	private void startCloudUpload(){
		listener.onSyncProgress("uploadActivitiesToCloud", 0, 0, 0, 0);
		cloudStarted = true;
		requestCookie();
	}

	private void beginCloudFlow(){
		startCloudUpload();
	}

	/**
	 * Replaces `broadcastItems` so items from an earlier run are not shared again, then starts
	 * cloud login with `loginCallback` receiving the result.
	 */
	final void requestCookie(){
		state = RunSyncServiceForCareWatch.SyncState.GetCookie;
		broadcastItems = new JSONArray();
		RunUtils.startCloudSync(this, loginCallback);
	}

	static {
		commandSequence = 0;
	}

	/**
	 * Each no-argument `Handler` binds to the Looper of the thread that creates the service. Every
	 * task, callback and receiver object is given this instance and works on the fields set here.
	 */
	public RunSyncServiceForCareWatch()
	{
		broadcastItems = new JSONArray();
		timeoutSeconds = 120;
		maxRetries = 3;
		maxPacketRetries = 5;
		uploadIndex = 0;
		maxNmeaRetries = 5;
		fitnessIndex = 0;
		fitnessTotal = 0;
		state = RunSyncServiceForCareWatch.SyncState.Initial;
		notificationRetryHandler = new Handler();
		notificationRetryTask = new NotificationRetryTask(this);
		retryCount = 0;
		waitingForData = false;
		packetCount = 0;
		fitnessReceivedCount = 0;
		responseBuffer = "";
		nmeaHandler = new Handler();
		nmeaPollTask = new NmeaPollTask(this);
		fitnessHandler = new Handler();
		fitnessDataTask = new FitnessDataTask(this);
		timeoutHandler = new Handler();
		stateDispatchTask = new StateDispatchTask2(this);
		dataBuilder = null;
		receiving = false;
		lastIndex = -1;
		activities = new ArrayList();
		this.fitnessRecords = new ArrayList();
		activityIndex = 0;
		cloudUploadIndex = 0;
		markIndex = 0;
		storagePath = "";
		syncing = false;
		scanHandler = new Handler();
		scanTimeoutTask = new ServiceStepTask(this);
		scanCallback = new BleScanCallback2(this);
		receiver = new CareWatchReceiver(this);
		totalNmeaRecords = 0;
		totalReconnects = 0;
		reconnectCount = 0;
		uploadPending = false;
		cloudStarted = false;
		uploadedCount = 0;
		loginCallback = new CloudLoginCallback2(this);
		messageHandler = new WatchMessageHandler(this);
	}
}
