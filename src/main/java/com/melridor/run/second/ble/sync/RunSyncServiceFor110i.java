/*
 * Runs one sync session between the app and a 110i watch over Bluetooth LE, then with the cloud
 * account. Each request method writes a command to Watch110iConfig.DEVICE_CONFIG and posts a
 * timeout or poll runnable. The receiver, handler and callback objects are all built with this
 * service, so they share its package-private fields: syncState, the activity and fitness lists,
 * and the index and retry counters. On the device side, the activity path runs totals, then each
 * activity's summary, then its NMEA data or laps, then firmware version and step goal. Upload,
 * cloud fetch, marking and the stop command close the session.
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

import com.melridor.run.second.ble.gatt.Watch110iConfig;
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

/**
 * A bound service: each bind registers the sync receiver and returns a SyncBinder, and each unbind
 * clears the incoming-busy flag and unregisters the receiver.
 */
@SuppressWarnings("deprecation")
public class RunSyncServiceFor110i extends Service 
{
	/**
	 * A single progress hook whose arguments change meaning per message; for example "UpdateNmea"
	 * passes the activity count, the 1-based activity index, the NMEA total and 0, while a failure
	 * passes zeros and the failing state's ordinal last.
	 */
	public static interface SyncCallback
	{
		public void onSyncStatus(String message, int total, int status, int totalRecord, int currentSynced);
	}

	/**
	 * Failure callbacks report ordinal() of the state that failed, so reordering or inserting
	 * constants changes the numbers callers receive.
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
	private final int maxRetries = 3;
	private final int maxErrors = 5;
	/**
	 * Reset to zero by sendNmeaChunk each time an NMEA range is requested.
	 */
	int nmeaOffset = 0;
	private final int maxReconnects = 5;
	/**
	 * Reset to zero by requestFitnessData before each fitness-data request.
	 */
	int lapOffset = 0;
	int fitnessRecordCount = 0;
	/**
	 * Static, so it is shared by every instance; it fills byte 2 of every command this class
	 * writes.
	 */
	protected static byte sessionId = 0;
	SyncState syncState = SyncState.Initial;
	/**
	 * Runs scanRetryTask 60 seconds after stopScanning.
	 */
	Handler handler = new Handler();
	final Runnable scanRetryTask = new RetrySyncTask(this);
	Activity activity;
	int retryCount = 0;
	boolean connected = false;
	
	private BluetoothAdapter bluetoothAdapter;
	int pendingCount = 0;
	int fitnessIndex = 0;
	String deviceName = "";
	/**
	 * Each handler/runnable pair below acts as a timer: a request posts its runnable, and failure
	 * or completion removes it.
	 */
	Handler nmeaHandler = new Handler();
	Runnable nmeaRetryTask = new NmeaPollTask2(this);
	Handler lapHandler = new Handler();
	Runnable lapRetryTask = new FitnessDataTask3(this);
	Handler syncHandler = new Handler();
	/**
	 * Posted after most single-reply commands, with a 1 s delay (30 s for the NMEA count request).
	 */
	Runnable syncTimeoutTask = new StateDispatchTask4(this);
	StringBuilder logBuilder = null;
	boolean hasPendingUpload = false;
	int lastIndex = -1;

	/**
	 * Emptied by requestTotalActivityRecords; activityIndex, uploadIndex and markIndex each walk
	 * this same list in their own phase.
	 */
	ArrayList<ActivityRecord> activities = new ArrayList<ActivityRecord>();
	ArrayList<ActivityRecord2> fitnessRecords = new ArrayList<ActivityRecord2>();
	int activityIndex = 0;
	private boolean cloudUploadPending = false;
	private int uploadIndex = 0;
	private int cloudRetryCount = 0;
	private int markIndex = 0;
	String storagePath = "";
	boolean syncing = false;
	int defaultTimeout = 120;
    private Handler scanHandler = new Handler();
    /**
     * Posted 5000 ms after a scan starts, to bound the scan.
     */
    private Runnable scanTimeoutTask = new StartTask(this);;
    boolean cloudSyncing = false;
    private int totalNmeaRecords = 0;

    private BluetoothAdapter.LeScanCallback leScanCallback = new LeScanListener2(this);

	private BroadcastReceiver syncReceiver = new RunSyncReceiver(this);

	/**
	 * The receiver only gets broadcasts whose action is one of these five strings.
	 */
	private static IntentFilter createIntentFilter()
	{
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_DISCONNECT_110I");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_110I");
		intentFilter.addAction("ACTION_DATA_AVAILABLE_110i");
		intentFilter.addAction("ACTION_BATTERY_DATA_110i");
		intentFilter.addAction("ACTION_GET_RSSI_110I");
		return intentFilter;
	}
	
	/**
	 * Each bind points the device config at this service and stores the storage path returned for
	 * a zero-byte requirement. It initialises the config only while it has no adapter, so later
	 * binds reuse the existing one.
	 */
	@Override
	public IBinder onBind(Intent intent) 
	{
		Watch110iConfig.DEVICE_CONFIG.setServiceContext(this);
		storagePath = GetFreeSpace.getPath_with_EnoughSpace(0L, this);
		
		if (Watch110iConfig.DEVICE_CONFIG.bluetoothAdapter == null)
		{
			Watch110iConfig.DEVICE_CONFIG.init();
		}
		
		registerReceiver(syncReceiver, createIntentFilter());
	
		return new SyncBinder();
	}
	
	/**
	 * Android throws IllegalArgumentException when unregistering a receiver that is not
	 * registered, so that case is caught and ignored.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		
		Watch110iConfig.DEVICE_CONFIG.setIncomingBusy(false);
		try
		{
			unregisterReceiver(syncReceiver);
		}
		catch (IllegalArgumentException e)
		{
		}
		return super.onUnbind(intent);
	}
	
	/**
	 * The public way into a sync from a bound client.
	 */
	public class SyncBinder extends Binder 
	{
		public void startSync(Activity activity, SyncCallback callback)
		{
			RunSyncServiceFor110i.this.startSync(activity, callback);
		}
	}
	
	/**
	 * Resets the per-session counters and flags. If the watch is not connected, it starts an LE
	 * scan bounded by a 5 s timeout. If it is connected, it goes straight to the cookie request.
	 * callback is used without null checks by later steps, so it must be non-null.
	 */
	private void startSync(Activity activity, SyncCallback callback) {
		this.activity = activity;
		RunUtils.logSync(this.activity, "GoWatch 110i start sync");
		totalNmeaRecords = 0;
		reconnectCount = 0;
		syncing = true;
		this.callback = callback;
		retryCount = 0;
		cloudSyncing = false;
		if (!Watch110iConfig.DEVICE_CONFIG.isConnected())
		{
			syncState = SyncState.ConnectionDevice;
			BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
			bluetoothAdapter.startLeScan(leScanCallback);
			scanHandler.postDelayed(scanTimeoutTask, 5000);
		}
		else
		{
			requestCookie();
		}
	}


	/**
	 * Only valid after startSync took the scan path, because bluetoothAdapter is assigned there.
	 * It stops the scan, cancels the 5 s scan timeout and queues the retry for 60 s later.
	 */
	final void stopScanning() 
	{
		bluetoothAdapter.stopLeScan(leScanCallback);
		scanHandler.removeCallbacks(scanTimeoutTask);
		handler.postDelayed(scanRetryTask, 60000);
		NotificationListenerForRUN.connect110i(true);
	}

	/**
	 * Reads a record laid out as: byte 0 type, 1-4 start seconds (int), 5-8 duration (int), 9-12
	 * distance (float), 13-16 speed (float), 25-28 calories (float), 29-32 steps (int), 33 average
	 * heart rate; all multi-byte fields are little-endian. value needs at least 34 bytes or
	 * indexing throws.
	 */
	ActivitySummary parseActivityData(byte[] value)
	{
		int type = value[0] & 0xFF;
		byte[] tmp = new byte[4];
		for (int i=0; i<tmp.length; ++i)
		{
			tmp[i] = value[i+1];
		}
		
		byte[] tmp2 = new byte[4];
		for (int i=0; i<tmp2.length; ++i)
		{
			tmp2[i] = value[i + 1 + 4];
		}
		
		byte[] tmp4 = new byte[4];
		for (int i=0; i<tmp4.length; ++i)
		{
			tmp4[i] = value[i+1+4+4];
		}
		
		byte[] tmp5 = new byte[4];
		for (int i=0; i<tmp5.length; ++i)
		{
			tmp5[i] = value[i + 1 + 4 + 4 + 4];
		}
		
		byte[] tmp6 = new byte[4];
		for (int i=0; i<tmp6.length; ++i)
		{
			tmp6[i] = value[i + 1 + 4 + 4 + 4 + 4 + 4 + 4];
		}
		
		byte[] tmp7 = new byte[4];
		for (int i=0; i<tmp7.length; ++i)
		{
			tmp7[i] = value[i + 1 + 4 + 4 + 4 + 4 + 4 + 4 + 4];
		}
		
		// Read as a signed byte, so the stored string ranges from -128 to 127.
		byte heartBeatRateAvg = value[33];
		
		// Multiplying by 1000L widens to long before the product, so large second counts don't
		// overflow int; for example bytes 01 02 00 00 give 513 s, which becomes 513000 ms.
		long timestamp = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
		float speed = ByteBuffer.wrap(tmp5).order(ByteOrder.LITTLE_ENDIAN).getFloat();
		// Read as an int, held as a double, and cast back to int when stored.
		double duration = ByteBuffer.wrap(tmp2).order(ByteOrder.LITTLE_ENDIAN).getInt();
		float distance = ByteBuffer.wrap(tmp4).order(ByteOrder.LITTLE_ENDIAN).getFloat();	
		float calorie = ByteBuffer.wrap(tmp6).order(ByteOrder.LITTLE_ENDIAN).getFloat();
		int steps = ByteBuffer.wrap(tmp7).order(ByteOrder.LITTLE_ENDIAN).getInt();

		ActivitySummary as = new ActivitySummary();
		as.setStartTime(RunUtils.formatTimeGmt(new Date(timestamp)));
		as.setSpeed(String.valueOf(speed));
		as.setDuration(String.valueOf((int)duration));
		as.setDistance(String.valueOf(distance));
		as.setCalories(String.valueOf(calorie));
		as.setSteps(String.valueOf(steps));
		as.setSubType(String.valueOf(type));
		as.setAvgHeartbeats(String.valueOf(heartBeatRateAvg));
		return as;
	}

	
	/**
	 * Same layout as parseActivityData, plus average and peak step cadence at bytes 35 and 36, so
	 * value needs at least 37 bytes. The raw type is also remapped.
	 */
	final ActivitySummary parseActivityRecord(byte[] value)
	{
		int type = value[0] & 0xFF;
		byte[] tmp = new byte[4];
		for (int i=0; i<tmp.length; ++i)
		{
			tmp[i] = value[i+1];
		}
		
		byte[] tmp2 = new byte[4];
		for (int i=0; i<tmp2.length; ++i)
		{
			tmp2[i] = value[i + 1 + 4];
		}
		
		byte[] tmp4 = new byte[4];
		for (int i=0; i<tmp4.length; ++i)
		{
			tmp4[i] = value[i+1+4+4];
		}
		
		byte[] tmp5 = new byte[4];
		for (int i=0; i<tmp5.length; ++i)
		{
			tmp5[i] = value[i + 1 + 4 + 4 + 4];
		}
		
		byte[] tmp6 = new byte[4];
		for (int i=0; i<tmp6.length; ++i)
		{
			tmp6[i] = value[i + 1 + 4 + 4 + 4 + 4 + 4 + 4];
		}
		
		byte[] tmp7 = new byte[4];
		for (int i=0; i<tmp7.length; ++i)
		{
			tmp7[i] = value[i + 1 + 4 + 4 + 4 + 4 + 4 + 4 + 4];
		}
		
		byte heartBeatRateAvg = value[33];
		byte stepCadenceAvg = value[35];
		byte stepCadenceHigh = value[36];
		
		long timestamp = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
		float speed = ByteBuffer.wrap(tmp5).order(ByteOrder.LITTLE_ENDIAN).getFloat();
		double duration = ByteBuffer.wrap(tmp2).order(ByteOrder.LITTLE_ENDIAN).getInt();
		float distance = ByteBuffer.wrap(tmp4).order(ByteOrder.LITTLE_ENDIAN).getFloat();	
		float calorie = ByteBuffer.wrap(tmp6).order(ByteOrder.LITTLE_ENDIAN).getFloat();
		int steps = ByteBuffer.wrap(tmp7).order(ByteOrder.LITTLE_ENDIAN).getInt();

		ActivitySummary as = new ActivitySummary();
		as.setStartTime(RunUtils.formatTimeGmt(new Date(timestamp)));
		as.setSpeed(String.valueOf(speed));
		as.setDuration(String.valueOf((int)duration));
		as.setDistance(String.valueOf(distance));
		as.setCalories(String.valueOf(calorie));
		as.setSteps(String.valueOf(steps));
		// Types 0x14 to 0x18 map to 240 to 244; for example 0x16 becomes 242. Any other type
		// leaves the sub-type unset.
		switch(type)
		{
		case 0x14:
			as.setSubType(String.valueOf(240));
			break;
		case 0x15:
			as.setSubType(String.valueOf(241));
			break;
		case 0x16:
			as.setSubType(String.valueOf(242));
			break;
		case 0x17:
			as.setSubType(String.valueOf(243));
			break;
		case 0x18:
			as.setSubType(String.valueOf(244));
			break;
		}
		as.setAvgHeartbeats(String.valueOf(heartBeatRateAvg));
		as.setAvgStepCadence(String.valueOf(stepCadenceAvg));
		as.setHighStepCadence(String.valueOf(stepCadenceHigh));
		
		return as;
	}
		
	/**
	 * Clears the list before sending opcode 0x30, so the reply rebuilds it from empty.
	 */
	final void requestTotalActivityRecords()
	{
		activities.clear();
		byte[] command = {0x00, 0x30, sessionId};
		Watch110iConfig.DEVICE_CONFIG.writeData(command);
		syncHandler.postDelayed(syncTimeoutTask, 1000);			
	}
	
	/**
	 * With no activities it skips straight to the firmware version. Otherwise it starts the
	 * per-activity loop at index 0.
	 */
	final void syncNextActivity()
	{
		if (activities.size() == 0)
		{
			syncState = SyncState.GetDeviceFirmwareVersion;
			requestFirmwareVersion();
		}
		else
		{
			syncState = SyncState.GetActivitySummary;
			activityIndex = 0;
			startActivitySync(RunUtils.toLittleEndianTimestampBytes(activities.get(activityIndex).getStartTime()));
		}
	}
	/**
	 * Zeroes the per-activity reconnect count. Then it sends opcode 0x32 with the activity's
	 * timestamp bytes from byte 3 on; the 7-byte array holds at most 4 of them.
	 */
	private void startActivitySync(byte[] activityTimestamp)
	{
		reconnectsInActivity = 0;
		RunUtils.logSync(activity, " >> start sync activity");
		byte[] command = new byte[7];
		command[0] = 0x00;
		command[1] = 0x32;
		command[2] = sessionId;

		for (int i=0; i<activityTimestamp.length; ++i)
		{
			command[i+3] = activityTimestamp[i];
		}
		
		Watch110iConfig.DEVICE_CONFIG.writeData(command);
		syncHandler.postDelayed(syncTimeoutTask, 1000);			

	}
	
	/**
	 * Sport type 2 goes to the NMEA count request; every other type goes to the lap request.
	 */
	final void requestActivityDetails()
	{
		if (activities.get(activityIndex).getSportType() == 2)
		{
			requestNmeaRecordCount();
		}
		else
		{
			syncState = SyncState.GetActivityLap;
			requestActivityLap(RunUtils.toLittleEndianTimestampBytes(activities.get(activityIndex).getStartTime()));
		}
	}
	
	private void requestActivityLap(byte[] activityTimestamp)
	{
		byte[] command = new byte[7];
		command[0] = 0x00;
		command[1] = 0x34;
		command[2] = sessionId;

		for (int i=0; i<activityTimestamp.length; ++i)
		{
			command[i+3] = activityTimestamp[i];
		}
		
		Watch110iConfig.DEVICE_CONFIG.writeData(command);
		syncHandler.postDelayed(syncTimeoutTask, 1000);			

	}
	
	final void requestNmeaRecordCount()
	{
		syncState = SyncState.GetTotalActivityNmeaRrcords;
		sendNmeaRecordCountRequest(RunUtils.toLittleEndianTimestampBytes(activities.get(activityIndex).getStartTime()));
	}
	
	/**
	 * Uses a 30 s timeout instead of the 1 s used by the other requests.
	 */
	private void sendNmeaRecordCountRequest(byte[] activityTimestamp)
	{
		byte[] command = new byte[7];
		command[0] = 0x00;
		command[1] = 0x36;
		command[2] = sessionId;

		for (int i=0; i<activityTimestamp.length; ++i)
		{
			command[i+3] = activityTimestamp[i];
		}
		
		Watch110iConfig.DEVICE_CONFIG.writeData(command);
		syncHandler.postDelayed(syncTimeoutTask, 30000);
	}
	
	
	/**
	 * An activity whose NMEA count is zero sends nothing and moves directly to onNmeaComplete.
	 */
	final void syncNmeaData()
	{
		syncState = SyncState.GetActivityNmeaData;
	
		if (activities.get(activityIndex).getNmeaCount() != 0)
		{
			sendNmeaChunk(RunUtils.toLittleEndianTimestampBytes(activities.get(activityIndex).getStartTime()), 0, activities.get(activityIndex).getNmeaCount());
		}
		else
		{
			onNmeaComplete();
		}
	}
	
	/**
	 * Builds a 19-byte opcode 0x3C request with the timestamp at bytes 3-6, startCount*3 from byte
	 * 7 and totalCount-1 from byte 11, then four fixed bytes. For startCount 0 and totalCount 30
	 * it sends 0 and 29. Removing the poll first keeps only one queued. The poll is re-posted even
	 * when the write is skipped because the link is down.
	 */
	final void sendNmeaChunk(byte[] activityTimestamp, int startCount, int totalCount)
	{
		nmeaHandler.removeCallbacks(nmeaRetryTask);
		callback.onSyncStatus("UpdateNmea", activities.size(), activityIndex + 1, totalCount, 0);
		nmeaOffset = 0;
		byte[] command = new byte[19];
		command[0] = 0x00;
		command[1] = 0x3C;
		command[2] = sessionId;

		for (int i=0; i<activityTimestamp.length; ++i)
		{
			command[i+3] = activityTimestamp[i];
		}
		
		byte[] tmp = RunUtils.intToBytes(startCount * 3, ByteOrder.LITTLE_ENDIAN);
		for (int i=0; i<tmp.length; ++i)
		{
			command[3 + 4 + i] = tmp[i];
		}
		
		tmp = RunUtils.intToBytes(totalCount - 1, ByteOrder.LITTLE_ENDIAN);
		for (int i=0; i<tmp.length; ++i)
		{
			command[3 + 4 + 4 + i] = tmp[i];
		}
		
		command[15] = 0x05;
		command[16] = 0x00;
		command[17] = 0x03;
		command[18] = 0x00;
		
		if (Watch110iConfig.DEVICE_CONFIG.isConnected())
		{
			Watch110iConfig.DEVICE_CONFIG.writeData(command);
		}
		nmeaHandler.postDelayed(nmeaRetryTask, 1000);
	}
	
	/**
	 * reconnectsInActivity is zeroed per activity in startActivitySync and folded into
	 * reconnectCount by onNmeaComplete.
	 */
	int reconnectCount = 0, reconnectsInActivity = 0;
	/**
	 * Logs the activity's NMEA count divided by 3; for example 90 gives 30 records. It then moves
	 * to the next activity. After the last one, it restarts from the total-records query while
	 * RunUtils.syncInProgress is set and activities exist, and otherwise moves on to the firmware
	 * version.
	 */
	final void onNmeaComplete()
	{
		int totalNmeaRecordCount = activities.get(activityIndex).getNmeaCount() / 3;
		RunUtils.logSync(activity, String.format("    Total Activity Nmea Records %d, Reconnect %d", totalNmeaRecordCount, reconnectsInActivity));
		reconnectCount += reconnectsInActivity;
		totalNmeaRecords += totalNmeaRecordCount;
		activityIndex++;
		if (activities.size() > activityIndex)
		{
			syncState = SyncState.GetActivitySummary;
			startActivitySync(RunUtils.toLittleEndianTimestampBytes(activities.get(activityIndex).getStartTime()));
		}
		else
		{
			if (RunUtils.syncInProgress && activities.size() > 0)
			{
				activityIndex = 0;
				syncState = SyncState.GetTotalActivityRecords;
				requestTotalActivityRecords();
			}
			else
			{
				syncState = SyncState.GetDeviceFirmwareVersion;
				requestFirmwareVersion();
			}
		}
		
	}

	
	/**
	 * Zeroes the fitness count and index before sending opcode 0x43, so the reply sets them fresh.
	 */
	final void requestTotalFitnessData()
	{
		fitnessRecordCount = 0;
		fitnessIndex = 0;
		byte[] command = {0x00, 0x43, sessionId};
		Watch110iConfig.DEVICE_CONFIG.writeData(command);
		syncHandler.postDelayed(syncTimeoutTask, 1000);			
	}

	/**
	 * With a count of zero it skips straight to the activity totals. Otherwise it asks for fitness
	 * records from index 0 up to fitnessRecordCount as two little-endian shorts, with a poll 1 s
	 * later.
	 */
	final void requestFitnessData()
	{
		fitnessRecords.clear();
		if (fitnessRecordCount == 0)
		{
			syncState = SyncState.GetTotalActivityRecords;
			requestTotalActivityRecords();
			return;
		}
		lapHandler.removeCallbacks(lapRetryTask);
		lapOffset = 0;
		byte[] command = new byte[9];
		command[0] = 0x00;
		command[1] = 0x45;
		command[2] = sessionId;
		
		byte[] tmp = RunUtils.shortToBytes(0, ByteOrder.LITTLE_ENDIAN);
		command[3] = tmp[0];
		command[4] = tmp[1];
		
		tmp = RunUtils.shortToBytes(fitnessRecordCount, ByteOrder.LITTLE_ENDIAN);
		command[5] = tmp[0];
		command[6] = tmp[1];

		command[7] = 0x05;
		command[8] = 0x00;
		
		Watch110iConfig.DEVICE_CONFIG.writeData(command);
		lapHandler.postDelayed(lapRetryTask, 1000);
	}

	
	/**
	 * Opcode 0x0D with a single argument byte of 1.
	 */
	private void requestFirmwareVersion()
	{
		byte[] command = {0x00, 0x0D, sessionId, 0x01};
		Watch110iConfig.DEVICE_CONFIG.writeData(command);
		syncHandler.postDelayed(syncTimeoutTask, 1000);			
	}

	
	final void beginSetStepGoal()
	{
		syncState = SyncState.SetStepGoal;
		sendStepGoal();
	}
	
	/**
	 * Uses 10000 when no stored goal exists, then clamps into 1000..20000; for example 25000 is
	 * sent as 20000 and 500 as 1000. The goal bytes start at byte 4, after the fixed 0x03 at byte
	 * 3.
	 */
	private void sendStepGoal() 
	{
		int stepGoal = 0;
		byte[] command = new byte[8];
		command[0] = 0x00;
		command[1] = 0x11;
		command[2] = sessionId;
		
		command[3] = 0x03;
		stepGoal = 10000;
		StepGoalRecord record = RunUtils.deviceManager.getLatestStepGoal();
		if (record != null)
		{
			stepGoal = record.getStepGoal();
		}

		// the watch accepts goals between 1000 and 20000 steps
		if (stepGoal > 20000)
		{
			stepGoal = 20000;
		}
		if (stepGoal < 1000)
		{
			stepGoal = 1000;
		}

		byte[] tmp = RunUtils.intToBytes(stepGoal, ByteOrder.LITTLE_ENDIAN);
		for (int i=0; i<tmp.length; ++i)
		{
			command[i+4] = tmp[i];
		}
		
		Watch110iConfig.DEVICE_CONFIG.writeData(command);
		syncHandler.postDelayed(syncTimeoutTask, 1000);	
	}

	
	/**
	 * Goes through finishCloudUpload and completeUploadSession to a new cookie request, with
	 * cloudSyncing set.
	 */
	final void startCloudUpload()
	{
		finishCloudUpload();
	}
	
	/**
	 * Marks the link as busy for incoming data; onUnbind clears this flag.
	 */
	final void startActivityTransmission()
	{
		Watch110iConfig.DEVICE_CONFIG.setIncomingBusy(true);
		syncState = SyncState.StartActivityTransmission;
		sendStartTransmission();
	}


	private void sendStartTransmission()
	{
		byte[] command = {0x00, 0x38, sessionId};
		Watch110iConfig.DEVICE_CONFIG.writeData(command);
		syncHandler.postDelayed(syncTimeoutTask, 1000);			
	}

	private void sendStopTransmission()
	{
		byte[] command = {0x00, 0x3E, sessionId};
		Watch110iConfig.DEVICE_CONFIG.writeData(command);
		syncHandler.postDelayed(syncTimeoutTask, 1000);			
	}
	
	/**
	 * If no cloud upload is pending, it verifies uploads before stopping. With sync logging
	 * disabled it sends opcode 0x49. Otherwise it sends the stop command.
	 */
	private void stopTransmission()
	{
		if (!cloudUploadPending)
		{
			verifyUploadedActivities();			
		}
		else if (RunUtils.syncLogDisabled)
		{
			byte[] command = {0x00, 0x49, sessionId};
			Watch110iConfig.DEVICE_CONFIG.writeData(command);
			syncHandler.postDelayed(syncTimeoutTask, 1000);			
		}
		else
		{
			syncState = SyncState.StopActivityTransmission;
			sendStopTransmission();				
		}
	}
	
	/**
	 * The marking phase only runs when uploadedCount equals the activity count (finishUpload
	 * resets uploadedCount to zero). A mismatch sends the stop command at once. Both outcomes send
	 * an analytics event, and the mismatch event includes both counts.
	 */
	final void verifyUploadedActivities()
	{
		if (activities.size() == 0)
		{
			syncState = SyncState.StopActivityTransmission;
			sendStopTransmission();
		}
		else
		{
			if (uploadedCount == activities.size())
			{
				syncState = SyncState.MarkRunActivity;
				markIndex = 0;
				sendMarkRunActivity(RunUtils.toLittleEndianTimestampBytes(activities.get(markIndex).getStartTime()));
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("Size match", "Yes");
				com.umeng.analytics.MobclickAgent.onEvent(this, "CHECK_UPLOAD_ATIVITIES_SIZE", param);
			}
			else
			{
				syncState = SyncState.StopActivityTransmission;
				sendStopTransmission();
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("Size match", "No");
				param.put("Diff", String.format("Total:%d, Upload:%d", activities.size(), uploadedCount));
				com.umeng.analytics.MobclickAgent.onEvent(this, "CHECK_UPLOAD_ATIVITIES_SIZE", param);
			}
		}
	}
	
	private void sendMarkRunActivity(byte[] timestamp)
	{
		// Progress counts marking as the second half of a 2×size run; with 3 activities and
		// markIndex 0 it reports step 4 of 6, while uploadNextActivity reports steps 1 to 3.
		callback.onSyncStatus("markRunActivity", activities.size(), markIndex + 1, activities.size() * 2, activities.size() + markIndex + 1);
		byte[] command = new byte[7];
		command[0] = 0x00;
		command[1] = 0x41;
		command[2] = sessionId;

		for (int i=0; i<timestamp.length; ++i)
		{
			command[i+3] = timestamp[i];
		}
		
		Watch110iConfig.DEVICE_CONFIG.writeData(command);
		syncHandler.postDelayed(syncTimeoutTask, 1000);			
		
	}
	
	/**
	 * Marks each activity in list order; after the last one it sends the stop command.
	 */
	final void markNextRunActivity()
	{
		markIndex++;
		if (activities.size() > markIndex)
		{
			sendMarkRunActivity(RunUtils.toLittleEndianTimestampBytes(activities.get(markIndex).getStartTime()));
		}
		else
		{
			syncState = SyncState.StopActivityTransmission;
			sendStopTransmission();
		}		
	}
	
	/**
	 * The three variants send the same opcode 0x40; only this one arms the sync timeout.
	 */
	final void sendEndAck()
	{
		byte[] command = {0x00, 0x40, sessionId};
		Watch110iConfig.DEVICE_CONFIG.writeData(command);
		syncHandler.postDelayed(syncTimeoutTask, 1000);		
	}
	
	final void sendEndAckNoTimeout()
	{
		byte[] command = {0x00, 0x40, sessionId};
		Watch110iConfig.DEVICE_CONFIG.writeData(command);
	}
	
	final void sendEndAckQuick()
	{
		byte[] command = {0x00, 0x40, sessionId};
		Watch110iConfig.DEVICE_CONFIG.writeData(command);
	}
	
	SyncCallback callback;

	JSONArray pendingCloudData = new JSONArray();
	
	/**
	 * Records the current state's ordinal before overwriting syncState, so the callback learns
	 * which step failed. It then cancels the sync, scan-retry and NMEA timers.
	 */
	final void onSyncFailed()
	{
		showSyncStatus("Sync Failed");
		int state = syncState.ordinal();
		syncState = SyncState.DeviceSyncError;
		syncing = false;
		syncHandler.removeCallbacks(syncTimeoutTask);
		handler.removeCallbacks(scanRetryTask);
		nmeaHandler.removeCallbacks(nmeaRetryTask);
		callback.onSyncStatus("Sync Failed", 0 , 0, 0, state);
	}
	
	/**
	 * Reports the activity count as both total and current.
	 */
	final void onSyncComplete()
	{
		syncHandler.removeCallbacks(syncTimeoutTask);
		handler.removeCallbacks(scanRetryTask);
		nmeaHandler.removeCallbacks(nmeaRetryTask);
		showSyncStatus("Sync Complete");
		syncState = SyncState.End;
		callback.onSyncStatus("Sync Complete", activities.size(), activities.size(), 0, 0);
	}
	
	/**
	 * On failure, clamps the index to the last activity; for example, with 3 activities an index
	 * of 5 becomes 2. It then adds that activity's track point count, but only when the index is
	 * above 0, which also covers an empty list where it becomes -1. The summary is logged and
	 * shown 2 s later unless sync logging is disabled.
	 */
	private void showSyncStatus(final String message) 
	{
		int index = activityIndex;
		if (message.equals("Sync Failed"))
		{
			if (index >= activities.size() - 1)
			{
				index = activities.size() - 1;
			}
			if (index > 0)
			{
				totalNmeaRecords += activities.get(index).getTrack().getPoints().size();
			}
		}
		
		if (!RunUtils.syncLogDisabled)
		{
			final String msg = String.format(message + ", Total Nmea %d, Total Reconnect %d", totalNmeaRecords, reconnectCount);
			RunUtils.logSync(activity, msg);
			new Handler().postDelayed(new SyncMessageTask(this, msg), 2000);
		}		
	}
		
	/**
	 * Wraps all fitness records into
	 * {"inputData":[{"gid","memberID":1,"sourceName","data":[...]}]}. It takes sourceName from the
	 * first record that has one, with a default. cloudUploadPending is set only on this path, just
	 * before the send. An empty list or a JSON error goes straight to finishUpload.
	 */
	final void uploadActivities()
	{
		try
		{
			cloudUploadPending = false;
			if (fitnessRecords.size() != 0)
			{
				JSONObject rootPayload = new JSONObject();
				JSONArray inputDataArray = new JSONArray();
				JSONObject singleRecord = new JSONObject();
				singleRecord.put("gid", RunUtils.getAccountGid(this));
				singleRecord.put("memberID", 1);
				String sourceName = null;
				JSONArray dayDataList = new JSONArray();
				for (ActivityRecord2 record : fitnessRecords)
				{
					if (sourceName == null)
					{
						sourceName = record.getSourceName();
					}
					dayDataList.put(record.toSummaryJson());
				}
				singleRecord.put("sourceName", sourceName == null ? "GoWatch110i" :sourceName);
				singleRecord.put("data", dayDataList);
				inputDataArray.put(singleRecord);
				rootPayload.put("inputData", inputDataArray);
				cloudUploadPending = true;
				GlobalState.userInfo.updateItem(RunUtils.getAccountGid(this), rootPayload);
			}
			else
			{
				finishUpload();
			}			
		} 
		catch (JSONException e1)
		{
			finishUpload();
		}
	}

	/**
	 * Resets the upload index and cloud retry count. With no activities it fetches cloud data.
	 * Otherwise it starts uploading from index 0.
	 */
	final void finishUpload()
	{
		uploadIndex = 0;
		cloudRetryCount = 0;
		if (activities.size() == 0)
		{
			fetchCloudData();
		}
		else
		{
			uploadedCount = 0;
			syncState = SyncState.UploadToCloud;
			uploadNextActivity();
		}
	}

	/**
	 * Sport type 4 uploads its alternate data; every other type uploads the normal upload data.
	 */
	private void uploadNextActivity()
	{
		callback.onSyncStatus("uploadActivitiesToCloud", activities.size(), uploadIndex + 1, activities.size() * 2, uploadIndex + 1);
		if (activities.get(uploadIndex).getSportType() == 4)
		{
			GlobalState.userInfo.submitData(activities.get(uploadIndex).getAlternateUploadData());
		}
		else
		{
			GlobalState.userInfo.submitData(activities.get(uploadIndex).getUploadData());			
		}

	}
	
    /**
     * Called per upload reply. It uploads the next activity until the list is done. After the last
     * one, an arg1 of 10001 shares pendingCloudData with the group, and any other value fetches
     * cloud data.
     */
    void onUploadResponse(Message msg)
    {
		uploadIndex++;
		if (activities.size() > uploadIndex)
		{
			uploadNextActivity();
		}
		else if (msg.arg1 == 10001)
		{
			syncState = SyncState.BroadCast;
			GlobalState.userInfo.shareWithGroup(RunUtils.getAccountGid(this), pendingCloudData, true, false, false);
		}
		else
		{
			fetchCloudData();
		}
    }

    /**
     * Fetches from day 1 of the current month, at the current time of day, up to now.
     */
    final void fetchCloudData()
    {
		syncState = SyncState.fetchNewDataFromCloud;
		Date endDate = new Date();
		Date startDate = new Date();
		startDate.setDate(1);
		GlobalState.userInfo.fetchMergedRecords(RunUtils.getAccountGid(this), startDate, endDate, true);
    }
    
    /**
     * With nothing synced at all it sends the stop command directly; otherwise it goes through
     * stopTransmission.
     */
    final void finishSync()
    {
		if (activities.size() == 0 && fitnessRecords.size() == 0)
		{
			syncState = SyncState.StopActivityTransmission;
			sendStopTransmission();
		}
		else
		{
			stopTransmission();
		}
    }

	/**
	 * A failure while broadcasting or fetching retries the fetch, up to maxRetries times. Any other
	 * cloud error, or one more failure, ends the sync with CloudSyncError and the failing state's
	 * ordinal.
	 */
	final void onCloudError()
	{
		// The post-increment tests the old count, so with maxRetries 3 the counts 0, 1 and 2
		// refetch, and the fourth failure ends the sync.
		if ((syncState == SyncState.BroadCast || syncState == SyncState.fetchNewDataFromCloud) && cloudRetryCount++ < maxRetries)
		{
			fetchCloudData();
		}
		else
		{
			syncHandler.removeCallbacks(syncTimeoutTask);
			handler.removeCallbacks(scanRetryTask);
			nmeaHandler.removeCallbacks(nmeaRetryTask);
			showSyncStatus("Sync Failed"); 
			syncing = false;
			int state = syncState.ordinal();
			syncState = SyncState.CloudSyncError;
			callback.onSyncStatus("Sync Failed", 0 , 0, 0, state);			
		}
	}

	private void completeUploadSession()
	{
		callback.onSyncStatus("uploadActivitiesToCloud", 0, 0, 0, 0);
		cloudSyncing = true;
		requestCookie();
	}

	private void finishCloudUpload()
	{
		completeUploadSession();
	}

	
    /**
     * Starts a fresh pendingCloudData array for this round, and hands cookieCallbackImpl the login
     * result.
     */
    final void requestCookie()
    {
    	syncState = SyncState.GetCookie;
    	pendingCloudData = new JSONArray();
    	RunUtils.startCloudSync(this, cookieCallbackImpl);
    }

    int uploadedCount = 0;

    private AuthCallbacks.LoginCallback cookieCallbackImpl = new AuthCallback(this);

	/**
	 * Built with this service, so the message handling it does can reach the package-private sync
	 * fields.
	 */
	Handler messageHandler = new SyncMessageHandler2(this);
	
}
