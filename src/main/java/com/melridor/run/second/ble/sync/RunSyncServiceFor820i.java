/*
 * Runs a Bluetooth LE sync with a watch as an Android bound service. onBind reads pairing bytes
 * and a MAC address from the intent and registers a broadcast receiver; the client then calls
 * SyncBinder.startSync. That call either scans for the device or goes straight to the cloud cookie
 * login. The sync is a step machine tracked in syncState, with cursor fields and counters that the
 * helper objects built with this in the field initializers can reach through package visibility.
 * Each device request writes a frame of 0x00, a command byte and BleManager.statusByte, plus any
 * payload, and most also post commandTimeoutTask on commandHandler. failSync, handleCloudError and
 * completeSync remove the command, watchdog and NMEA tasks and report the outcome through
 * ProgressListener.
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

import tw.com.velrenia.io.GetFreeSpace;
import tw.com.velrenia.net.ApkDownloader;

import com.talribex.config.EnvironmentConfig;
import com.melridor.run.second.ble.gatt.BleManager;
import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.ui.data.ActivitySummary;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;
import com.umeng.analytics.MobclickAgent;

public class RunSyncServiceFor820i extends Service {

    // ==================== Constants ====================

    private static final String ACTION_DATA_AVAILABLE_820i = "ACTION_DATA_AVAILABLE_820i";
    private static final String ACTION_DISCONNECT_820I = "ACTION_DISCONNECT_820I";
    private static final String ACTION_GET_RSSI_820I = "ACTION_GET_RSSI_820I";
    private static final String ACTION_DISCOVER_SERVICE_FAILED_820I = "ACTION_DISCOVER_SERVICE_FAILED_820I";

    /**
     * Name of the EPO file that fetchEpoFile downloads and loadEpoFromStorage reads back;
     * OFFSET_RECORD_SIZE is the byte length that loadEpoFromStorage uses to split that file into
     * records.
     */
    private static final String MACTCLASSICFileName = "GOLiFEEPO.epo";
    private static final int OFFSET_RECORD_SIZE = 73;

    // ==================== UI & Progress ====================

    private String macAddress;
    Activity activity;
	ProgressListener progressListener;

    private String pairingDate;
    private String pairingCode;

	// ==================== Sync State ====================

	JSONArray cookies = new JSONArray();
	int timeoutSeconds = 120;
	/**
	 * Used only by handleCloudError, where it allows up to three retries of the cloud fetch.
	 */
	private final int commandRetryLimit = 3;
	private final int reconnectLimit = 5;
	int nmeaPacketIndex = 0;
	/**
	 * Current sync step; most request methods set it before writing their command, and failSync
	 * and handleCloudError report its ordinal as the step that failed before overwriting it.
	 */
	SyncState syncState = SyncState.Initial;

	// ==================== Watchdog & Retry Logic ====================

	/**
	 * Watchdog that ends the sync when it runs too long. It is armed for
	 * 60 seconds once the device connection starts.
	 */
	Handler timeoutHandler = new Handler();
	final Runnable timeoutTask = new SyncWatchdog(this);
	int syncRetryCount = 0;

	// ==================== BLE State ====================

	private BluetoothAdapter bluetoothAdapter;
	private boolean scanning = false;

	Handler nmeaHandler = new Handler();
	/**
	 * Rescheduled by sendNmeaChunk one second after each chunk request, and removed on failure,
	 * completion or a cloud error.
	 */
	Runnable nmeaTask = new NmeaDataFetchTask(this);
	Handler commandHandler = new Handler();
	/**
	 * One runnable is shared by every device command; only the delay differs, from 1 second for
	 * most commands to 3 seconds for the EPO start and 30 seconds for the NMEA count request.
	 */
	Runnable commandTimeoutTask = new StateDispatchTask(this);
	StringBuilder logBuffer = null;
	boolean hasPendingResponse = false;

	int lastSummaryIndex = -1;

	// ==================== Activity Data ====================

	ArrayList<ActivityRecord> activities = new ArrayList<>();
	int activityIndex = 0;
	int uploadIndex = 0;
	private int cloudRetryCount = 0;
	private int runActivityIndex = 0;

	/**
	 * Set in onBind to the path GetFreeSpace returns when asked for zero free bytes.
	 */
	String storagePath = "";

	/**
	 * onScanComplete reloads this from the "Sync820iSetting" preferences, with true as the
	 * default, so a value set earlier by disableEphemerisSync is replaced once a scan completes.
	 */
	boolean syncWithEphemeris = true;

	// ==================== BLE Scanning & Connection ====================

	private Handler scanHandler = new Handler();

	/**
	 * Timeout task for BLE scanning, posted 5 seconds after the scan starts.
	 */
	private Runnable scanTimeoutTask = new ServiceStartTask(this);

	/**
	 * Callback invoked when a BLE scan result is received.
	 */
	private BleScanCallback scanCallback = new BleScanCallback(this);

	/**
	 * Creates the filter for the BLE broadcasts this service listens to.
	 */
	private static IntentFilter createIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_DISCONNECT_820I);
		filter.addAction(ACTION_DISCOVER_SERVICE_FAILED_820I);
		filter.addAction(ACTION_DATA_AVAILABLE_820i);
		filter.addAction(ACTION_GET_RSSI_820I);
		return filter;
	}

	/**
	 * BroadcastReceiver that receives the BLE communication broadcasts
	 * sent through {@link BleManager}.
	 */
	private BroadcastReceiver bleReceiver = new Watch820iReceiver(this);

	private int totalNmeaRecords = 0;
	int totalReconnects = 0;
	int activityReconnects = 0;

	// ==================== EPO Binary Sync ====================

	private final String epoFileName = "GOLiFEEPO.epo"; // EPO binary file name
	private final int epoRecordSize = 73; // Size of each EPO record in bytes
	int epoRecordCount = 0; // Total number of EPO records in the file
	int epoSentCount = 0;

	int epoChunkIndex = 0;

	int pendingCount = 0;
	private final int epoMaxRetries = 5;

	int epoRecordIndex = 0;
	/** Handler for sending EPO data to the watch. */
	Handler epoHandler = new Handler();
	Runnable epoSendTask = new DataPacketSender(this);

	/**
	 * Callback that receives sync progress updates from the service.
	 */
	public interface ProgressListener {
		/**
		 * Called whenever there is a progress update for the sync operation.
		 *
		 * @param progress
		 *            Progress message.
		 */
		public abstract void onProgress(String progress, int progressMax,
				int progressIndex, int sourceErrorCode,int syncStateOrdinal);
	}

	/** Callback invoked when the cookie login process completes. */
    private AuthCallbacks.LoginCallback cookieCallback = new CloudLoginCallback(this);

    /** Receives the results of the cloud upload requests. */
    Handler uploadHandler = new SyncMessageHandler(this);

	/**
	 * Steps of the sync in roughly the order they run; DeviceSyncError, CloudSyncError and End are
	 * the final states that failSync, handleCloudError and completeSync set.
	 */
	public enum SyncState {
		Initial,
		ConnectionDevice,
		StartActivityTransmission,
		GetTotalActivityRecords,
		GetActivitySummary,
		GetActivityLap,
		GetTotalActivityNmeaRrcords,
		GetActivityNmeaData,
		GetDeviceFirmwareVersion,
		GetCookie,
		UploadToCloud,
		BroadCast,
		fetchNewDataFromCloud,
		fetchEPOFileFromCloud,
		startSendingEPOData,
		sendEPOData,
		stopSendingEPOData,
		MarkRunActivity,
		StopActivityTransmission,
		DeviceSyncError,
		CloudSyncError,
		End
	}

    boolean cloudSyncStarted = false;
	int uploadedActivityCount = 0;

	// ==================== Binding ====================

	@Override
	public IBinder onBind(Intent intent) {
		BleManager.setContext(this);
		// Zero is passed as the required free space, so any path GetFreeSpace can return is
		// accepted.
		storagePath = GetFreeSpace.getPath_with_EnoughSpace(0L, this);
		BleManager.initialize();

		// The intent must carry a "withPairingCode" byte array of at least 11 bytes; a missing
		// extra is null and indexing it throws.
		byte[] pairingData = intent.getByteArrayExtra("withPairingCode");

		// bytes 3..6: pairing time in seconds, little endian
		byte[] pairingTimeBytes = new byte[4];
		for (int i = 3; i < 7; i++) {
			pairingTimeBytes[i - 3] = pairingData[i];
		}
		// The four bytes form a signed little-endian seconds count, which is multiplied by 1000L
		// in long arithmetic to get milliseconds; bytes 10 00 00 00 give 16 seconds, or 16000 ms.
		pairingDate = new Date(ByteBuffer.wrap(pairingTimeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L).toString();

		// bytes 7..10: pairing code digits
		byte[] pairingCodeBytes = new byte[4];
		for (int i = 7; i < 11; i++) {
			pairingCodeBytes[i - 7] = pairingData[i];
		}
		// Each byte is printed as a signed decimal with no padding, so bytes 1, 2, 3, 4 give
		// "1234"; a byte of 12 adds two digits and a byte above 127 prints as negative.
		pairingCode = String.format("%d%d%d%d", pairingCodeBytes[0], pairingCodeBytes[1], pairingCodeBytes[2],
				pairingCodeBytes[3]);

		// getExtras() must be non-null here, which the earlier byte-array read already requires in
		// practice; the whole pairing array, not just the code, is passed on.
		macAddress = intent.getExtras().getString("MacAddress");
		BleManager.setAddressAndPairing(macAddress, pairingData);

		// Paired with the unregister in onUnbind; the SyncBinder returned here is the only entry
		// point clients get to startSync.
		registerReceiver(bleReceiver, createIntentFilter());
		return new SyncBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// so a second unbind or a failed bind does not crash here.
		try {
			unregisterReceiver(bleReceiver);
		} catch (IllegalArgumentException e) {
			// receiver was not registered
		}
		return super.onUnbind(intent);
	}

	// ==================== Main Sync Entry Point ====================

	private void startSync(Activity activity,ProgressListener progressListener) {
        // The activity is kept for logging and is the context used to reach the Bluetooth service
        // below.
        this.activity = activity;
        RunUtils.logSync(activity,"GoWatch 820i start sync");
        totalNmeaRecords = 0;
        totalReconnects = 0;

		this.progressListener = progressListener;

		// Retry counters and the cloud flag are reset on each start, so a new sync never inherits
		// counts from an earlier run.
		syncRetryCount = 0;
		cloudRetryCount = 0;
		cloudSyncStarted = false;

		// When BleManager reports ready, scanning and connecting are skipped and the sync begins
		// with the cookie login.
		if (!BleManager.isReady()) {
			syncState = SyncState.ConnectionDevice;

			final BluetoothManager bluetoothManager = (BluetoothManager) activity
					.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();

			// The scan is bounded by scanTimeoutTask, posted 5000 ms later; onScanComplete removes
			// it again.
			bluetoothAdapter.startLeScan(scanCallback);
			scanHandler.postDelayed(scanTimeoutTask, 5000);
		} else {
			requestCookie();
		}
	}

    byte[][] epoRecords; // EPO binary data organized by record

	/**
	 * Stops the scan and its timeout before connecting, then arms the 60-second watchdog; the
	 * ephemeris flag is read from preferences at this point, after the scan.
	 */
	final void onScanComplete() {
        bluetoothAdapter.stopLeScan(scanCallback);
        scanHandler.removeCallbacks(scanTimeoutTask);
        BleManager.connectDevice();

        timeoutHandler.postDelayed(timeoutTask, 1000 * 60);

        syncWithEphemeris = getSharedPreferences("Sync820iSetting", MODE_MULTI_PROCESS).getBoolean("820iSyncWithPhemeris", true);
    }

    // ==================== Response Data Parsers ====================

	/**
	 * Parses the activity summary response of the watch.
	 */
	ActivitySummary parseActivitySummary(byte[] value) {
		// Fixed offsets, all little endian: sport type at 0 as an unsigned byte, start time in
		// seconds at 1..4, duration int at 5..8, distance float at 9..12, speed float at 13..16,
		// calories float at 25..28, steps int at 29..32 and heart rate at 33; bytes 17..24 are not
		// read, and value must hold at least 34 bytes.
		int sportType = ((int) value[0]) & 0xFF;

        byte[] startTimeBytes = new byte[4];
        for (int i = 0; i < startTimeBytes.length; i++) {
            startTimeBytes[i] = value[i + 1];
        }
        // The seconds value is widened to long before multiplying by 1000, so large timestamps do
        // not overflow int; the result is formatted in GMT.
        String startTime = RunUtils.formatTimeGmt(new Date(((long)ByteBuffer.wrap(startTimeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt()) * 1000L));

        byte[] durationBytes = new byte[4];
        for (int i = 0; i < durationBytes.length; i++) {
            durationBytes[i] = value[i + 1 + 4];
        }
        int duration = ByteBuffer.wrap(durationBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();

        byte[] distanceBytes = new byte[4];
        for (int i = 0; i < distanceBytes.length; i++) {
            distanceBytes[i] = value[i + 1 + 4 + 4];
        }
        float distance = ByteBuffer.wrap(distanceBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        byte[] speedBytes = new byte[4];
        for (int i = 0; i < speedBytes.length; i++) {
            speedBytes[i] = value[i + 1 + 4 + 4 + 4];
        }
        float avgSpeed = ByteBuffer.wrap(speedBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        byte[] caloriesBytes = new byte[4];
        for (int i = 0; i < caloriesBytes.length; i++) {
            caloriesBytes[i] = value[i + 1 + 4 + 4 + 4 + 4 + 4 + 4];
        }
        float calories = ByteBuffer.wrap(caloriesBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        byte[] stepsBytes = new byte[4];
        for (int i = 0; i < stepsBytes.length; i++) {
            stepsBytes[i] = value[i + 1 + 4 + 4 + 4 + 4 + 4 + 4 + 4];
        }
        int steps = ByteBuffer.wrap(stepsBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();

        // Heart rate is read as an unsigned byte, so readings range from 0 to 255.
        int heartbeats = value[33] & 0xFF;

        ActivitySummary summary = new ActivitySummary();
        summary.setStartTime(startTime);
        summary.setSpeed(String.valueOf(avgSpeed));
        summary.setDuration(String.valueOf(duration));
        summary.setDistance(String.valueOf(distance));
        summary.setCalories(String.valueOf(calories));
        summary.setSteps(String.valueOf(steps));
        summary.setSubType(String.valueOf(sportType));
        summary.setAvgHeartbeats(String.valueOf(heartbeats));

        return summary;
    }

	/**
	 * Uses the same offsets as parseActivitySummary, and also reads average cadence at byte 35 and
	 * high cadence at byte 36 as unsigned bytes, so value must hold at least 37 bytes.
	 */
	final ActivitySummary parseActivityLap(byte[] value) {
		int sportType = ((int) value[0]) & 0xFF;

        byte[] startTimeBytes = new byte[4];
        for (int i = 0; i < startTimeBytes.length; i++) {
            startTimeBytes[i] = value[i + 1];
        }
        String startTime = RunUtils.formatTimeGmt(new Date(((long)ByteBuffer.wrap(startTimeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt()) * 1000L));

        byte[] durationBytes = new byte[4];
        for (int i = 0; i < durationBytes.length; i++) {
            durationBytes[i] = value[i + 1 + 4];
        }
        int duration = ByteBuffer.wrap(durationBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();

        byte[] distanceBytes = new byte[4];
        for (int i = 0; i < distanceBytes.length; i++) {
            distanceBytes[i] = value[i + 1 + 4 + 4];
        }
        float distance = ByteBuffer.wrap(distanceBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        byte[] speedBytes = new byte[4];
        for (int i = 0; i < speedBytes.length; i++) {
            speedBytes[i] = value[i + 1 + 4 + 4 + 4];
        }
        float avgSpeed = ByteBuffer.wrap(speedBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        byte[] caloriesBytes = new byte[4];
        for (int i = 0; i < caloriesBytes.length; i++) {
            caloriesBytes[i] = value[i + 1 + 4 + 4 + 4 + 4 + 4 + 4];
        }
        float calories = ByteBuffer.wrap(caloriesBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        byte[] stepsBytes = new byte[4];
        for (int i = 0; i < stepsBytes.length; i++) {
            stepsBytes[i] = value[i + 1 + 4 + 4 + 4 + 4 + 4 + 4 + 4];
        }
        int steps = ByteBuffer.wrap(stepsBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();

        int heartbeats = value[33] & 0xFF;
        int avgStepCadence = value[35] & 0xFF;
        int highStepCadence = value[36] & 0xFF;

        ActivitySummary summary = new ActivitySummary();
        summary.setStartTime(startTime);
        summary.setSpeed(String.valueOf(avgSpeed));
        summary.setDuration(String.valueOf(duration));
        summary.setDistance(String.valueOf(distance));
        summary.setCalories(String.valueOf(calories));
        summary.setSteps(String.valueOf(steps));

		// Lap sport types 0x14 to 0x18 map to subtypes 240 to 244, so 0x16 (22) becomes 242; any
		// other sport type leaves the subtype unset.
		switch (sportType) {
		case 0x14:
            summary.setSubType(String.valueOf(240));
            break;
		case 0x15:
            summary.setSubType(String.valueOf(241));
            break;
		case 0x16:
            summary.setSubType(String.valueOf(242));
            break;
		case 0x17:
            summary.setSubType(String.valueOf(243));
            break;
		case 0x18:
            summary.setSubType(String.valueOf(244));
            break;
		}

        summary.setAvgHeartbeats(String.valueOf(heartbeats));
        summary.setAvgStepCadence(String.valueOf(avgStepCadence));
        summary.setHighStepCadence(String.valueOf(highStepCadence));

        return summary;
    }

    /**
     * The list is cleared before the request, so a refetch from finishActivity rebuilds it from
     * scratch.
     */
    final void requestActivityRecords() {
        activities.clear();
        BleManager.writeData(new byte[]{0x00, (byte)0x30, BleManager.statusByte});

        commandHandler.postDelayed(commandTimeoutTask, 1000);
    }

    /**
     * With no activities the per-activity steps are skipped and the sync goes straight to the
     * firmware version request; otherwise it starts again at index 0.
     */
    final void requestNextActivity() {
        if(activities.size() == 0) {
            syncState = SyncState.GetDeviceFirmwareVersion;
            requestFirmwareVersion();
        } else {
            syncState = SyncState.GetActivitySummary;

            activityIndex = 0;
            sendActivitySummaryRequest(RunUtils
                    .toLittleEndianTimestampBytes(activities.get(activityIndex).getStartTime()));
        }
    }

	/**
	 * The binder the client receives; startSync is private to the service, so this is how a bound
	 * client starts a sync.
	 */
	public class SyncBinder extends Binder {
		public void startSync(Activity activity, ProgressListener progressListener) {
			RunSyncServiceFor820i.this.startSync(activity,progressListener);
		}

		/**
		 * Only clears the flag; onScanComplete later overwrites it from preferences when a scan
		 * runs.
		 */
		public void disableEphemerisSync() {
			syncWithEphemeris = false;
		}
	}

    /**
     * Resets the reconnect count for the new activity; the frame is seven bytes, 00 32 status,
     * followed by a timestamp that must fit in bytes 3..6.
     */
    private void sendActivitySummaryRequest(byte[] timestamp) {
        activityReconnects = 0;
        RunUtils.logSync(activity, " >> start sync activity");
        byte[] commandData = new byte[7];
        commandData[0] = 0x00;
        commandData[1] = (byte)0x32;
        commandData[2] = BleManager.statusByte;
        for(int i=0; i < timestamp.length; i++){
            commandData[i+3] = timestamp[i];
        }
        BleManager.writeData(commandData);

        commandHandler.postDelayed(commandTimeoutTask, 1000);
    }

    /**
     * Activities of sport type 2 skip the lap request and go directly to the NMEA record count.
     */
    final void requestActivityLaps() {
        if(activities.get(activityIndex).getSportType() == 2)
        {
            requestNmeaRecordCount();
        }
        else
        {
            syncState = SyncState.GetActivityLap;
            sendActivityLapRequest(RunUtils
                    .toLittleEndianTimestampBytes(activities.get(activityIndex).getStartTime()));
        }
    }

    private void sendActivityLapRequest(byte[] timestamp) {
        byte[] commandData = new byte[7];
        commandData[0] = 0x00;
        commandData[1] = (byte)0x34;
        commandData[2] = BleManager.statusByte;
        for(int i=0; i < timestamp.length; i++){
            commandData[i+3] = timestamp[i];
        }
        BleManager.writeData(commandData);

        commandHandler.postDelayed(commandTimeoutTask, 1000);
    }

    final void requestNmeaRecordCount() {
        syncState = SyncState.GetTotalActivityNmeaRrcords;
        sendNmeaRecordCountRequest(RunUtils
                .toLittleEndianTimestampBytes(activities.get(activityIndex).getStartTime()));
    }

    private void sendNmeaRecordCountRequest(byte[] timestamp) {
        byte[] commandData = new byte[7];
        commandData[0] = 0x00;
        commandData[1] = (byte)0x36;
        commandData[2] = BleManager.statusByte;
        for(int i=0; i < timestamp.length; i++){
            commandData[i+3] = timestamp[i];
        }
        BleManager.writeData(commandData);

        // This request waits 30 seconds before the timeout task runs, instead of the usual one
        // second.
        commandHandler.postDelayed(commandTimeoutTask, 1000 * 30);
    }

    final void requestNmeaData() {
        syncState = SyncState.GetActivityNmeaData;

        // An activity with an NMEA count of zero is finished at once, without any chunk request.
        if(activities.get(activityIndex).getNmeaCount() != 0) {
            sendNmeaChunk(RunUtils
                    .toLittleEndianTimestampBytes(activities.get(activityIndex).getStartTime()), 0, activities.get(activityIndex).getNmeaCount());
        }
        else{
            finishActivity();
        }
    }

	final void sendNmeaChunk(byte[] commandPayload, int index, int recordCount) {

        // Removing any pending nmeaTask first keeps at most one copy queued across repeated chunk
        // requests.
        nmeaHandler.removeCallbacks(nmeaTask);

        // Reports the activity position as progressIndex out of the activity count, with
        // recordCount in the fourth argument.
        progressListener.onProgress("UpdateNmea", activities.size(), activityIndex + 1, recordCount, 0);

        nmeaPacketIndex = 0;


        // Layout of the 19-byte frame: 00 3C status, timestamp at 3..6, index*3 at 7..10,
        // recordCount-1 at 11..14, then 05 00 03 00 at 15..18.
        byte[] commandData = new byte[19];
        commandData[0] = 0x00;
        commandData[1] = (byte)0x3C;
        commandData[2] = BleManager.statusByte;
        for(int i=0; i < commandPayload.length; i++){
            commandData[i+3] = commandPayload[i];
        }
        // The start value is scaled by three, so index 2 writes 6; the end value written below is
        // zero-based, so recordCount 30 writes 29.
        byte[] packetCount = RunUtils.intToBytes(index * 3, ByteOrder.LITTLE_ENDIAN);
        for(int i=0; i < packetCount.length; i++){
            commandData[i+3+4] = packetCount[i];
        }
        byte[] records = RunUtils.intToBytes(recordCount - 1, ByteOrder.LITTLE_ENDIAN);
        for(int i=0; i < records.length; i++){
            commandData[i+3+4+4] = records[i];
        }
        commandData[3+4+4+4] = 0x05;
        commandData[3+4+4+4+1] = 0x00;
        commandData[3+4+4+4+2] = 0x03;
        commandData[3+4+4+4+3] = 0x00;
        // The frame is written only while BleManager is ready, but nmeaTask is still rescheduled
        // below either way.
        if(BleManager.isReady())
            BleManager.writeData(commandData);

        nmeaHandler.postDelayed(nmeaTask, 1000);
    }

	final void finishActivity() {
        // The stored NMEA count is divided by three for the log line and the running total, so a
        // count of 30 adds 10 records.
        final int nmeaRecordCount = activities.get(activityIndex).getNmeaCount()/3;

        RunUtils.logSync(activity, String.format("    Total Activity Nmea Records %d, Reconnect %d", nmeaRecordCount, activityReconnects));

        // Per-activity reconnects are folded into the run total before the index moves on.
        totalReconnects = totalReconnects + activityReconnects;
        this.totalNmeaRecords = nmeaRecordCount + totalNmeaRecords;

        activityIndex++;

        // Moves to the next activity's summary while any remain; after the last one, a sync that
        // is still in progress with a non-empty list fetches the activity list again from index 0,
        // and otherwise the sync moves on to the firmware version.
        if (this.activities.size() > activityIndex) {
            syncState = SyncState.GetActivitySummary;
            sendActivitySummaryRequest(RunUtils
                    .toLittleEndianTimestampBytes(activities.get(activityIndex).getStartTime()));
        }
        else if(RunUtils.syncInProgress &&
                this.activities.size() > 0) { // fetch the activity list again while the sync is still in progress
            activityIndex = 0;
            syncState = SyncState.GetTotalActivityRecords;
            requestActivityRecords();
        }
        else {
            syncState = SyncState.GetDeviceFirmwareVersion;
            requestFirmwareVersion();
        }
    }

    private void requestFirmwareVersion() {
        // Unlike most commands here, this frame carries a fourth byte, 0x01.
        BleManager.writeData(new byte[]{0x00, (byte)0x0D, BleManager.statusByte, (byte)0x01});

        commandHandler.postDelayed(commandTimeoutTask, 1000);
    }

    /**
     * Reruns the cloud part of the sync: it reports a zero progress update, marks cloud sync as
     * started and requests a new cookie.
     */
    final void restartSync() {
        restartCookieFlow();
    }

    final void startActivityTransmission() {
        syncState = SyncState.StartActivityTransmission;
        requestTransmissionStart();
    }

    private void requestTransmissionStart() {
        BleManager.writeData(new byte[]{0x00, (byte)0x38, BleManager.statusByte});

        commandHandler.postDelayed(commandTimeoutTask, 1000);
    }

    private void requestTransmissionStop() {
        BleManager.writeData(new byte[]{0x00, (byte)0x3E, BleManager.statusByte});
        commandHandler.postDelayed(commandTimeoutTask, 1000);
    }

    private void sendRunActivity(byte[] timestamp) {
        // Marking commands are sent only when RunUtils.syncLogDisabled is true; otherwise marking
        // is skipped and transmission is stopped at once.
        if (RunUtils.syncLogDisabled) {
            // The last two arguments count steps out of twice the activity count: uploads take
            // steps 1..n and marks take n+1..2n, so with 3 activities the first mark reports step
            // 4 of 6.
            progressListener.onProgress("markRunActivity", activities.size(), runActivityIndex + 1, activities.size()*2, activities.size() + runActivityIndex + 1);

            byte[] commandData = new byte[7];
            commandData[0] = 0x00;
            commandData[1] = (byte) 0x41;
            commandData[2] = BleManager.statusByte;
            for (int i = 0; i < timestamp.length; i++) {
                commandData[i + 3] = timestamp[i];
            }
            BleManager.writeData(commandData);
            commandHandler.postDelayed(commandTimeoutTask, 1000);
        }
        else {
            syncState = SyncState.StopActivityTransmission;
            requestTransmissionStop();
        }
    }

    /**
     * Advances runActivityIndex and marks the next activity; after the last one it stops
     * transmission.
     */
    final void nextRunActivity() {
        runActivityIndex ++;
        if(this.activities.size() > runActivityIndex) {
            sendRunActivity(RunUtils
                    .toLittleEndianTimestampBytes(activities.get(runActivityIndex).getStartTime()));
        }
        else {
            syncState = SyncState.StopActivityTransmission;
            requestTransmissionStop();
        }
    }

    /**
     * Sends the same 0x40 frame as sendEndCommand, but also arms the command timeout;
     * sendEndCommand writes the frame without one.
     */
    final void requestStopNmea() {
        BleManager.writeData(new byte[]{0x00, (byte)0x40, BleManager.statusByte});
        commandHandler.postDelayed(commandTimeoutTask, 1000);
    }

    final void sendEndCommand() {
        BleManager.writeData(new byte[]{0x00, (byte)0x40, BleManager.statusByte});
    }

    final void failSync() {
        logSyncStatus("Sync Failed");
        // The ordinal is captured before syncState is overwritten, so the listener learns which
        // step failed.
        int sourceOrdinal = syncState.ordinal();

        syncState = SyncState.DeviceSyncError;

        // Disconnects before the pending command, watchdog and NMEA tasks are removed, and reports
        // the failure last.
        BleManager.disconnect3();

        commandHandler.removeCallbacks(commandTimeoutTask);
        timeoutHandler.removeCallbacks(timeoutTask);
        nmeaHandler.removeCallbacks(nmeaTask);

        progressListener.onProgress("Sync Failed",0,0,0, sourceOrdinal);
    }

    final void completeSync() {
        commandHandler.removeCallbacks(commandTimeoutTask);
        timeoutHandler.removeCallbacks(timeoutTask);
        nmeaHandler.removeCallbacks(nmeaTask);

        logSyncStatus("Sync Complete");

        syncState = SyncState.End;

        // Reports the full activity count as both the maximum and the index, which marks the
        // progress as complete.
        progressListener.onProgress("Sync Complete",activities.size(), activities.size(), 0, 0);
    }

    private void logSyncStatus(final String syncStatus){

        if (syncStatus.equals("Sync Failed")){

            // Clamps activityIndex to the last list position, so index 5 with 3 activities reads
            // index 2; index 0 or an empty list adds no track points, because of the check below.
            int activitySize = activityIndex < this.activities.size()-1?activityIndex:this.activities.size()-1;

            if (activitySize > 0){

                totalNmeaRecords = totalNmeaRecords + this.activities.get(activitySize).getTrack().getPoints().size();
            }
        }
        // The summary line is logged and posted only when sync logging is enabled; MessagePostTask
        // gets the same text after a 2-second delay on a new Handler.
        if(!RunUtils.syncLogDisabled) {

            final String syncCompleted = String.format(syncStatus + ", Total Nmea %d, Total Reconnect %d",
                    totalNmeaRecords, totalReconnects);

            RunUtils.logSync(activity, syncCompleted);

            Handler handler = new Handler();
            handler.postDelayed(new MessagePostTask(this, syncCompleted), 2000);
        }
    }

    final void uploadActivity() {
        progressListener.onProgress("uploadActivitiesToCloud", activities.size(), uploadIndex + 1, activities.size()*2, uploadIndex + 1);

        // Activities of sport type 4 submit their alternate upload data; every other type submits
        // the regular upload data.
        if(activities.get(uploadIndex).getSportType() == 4) {
            GlobalState.userInfo.submitData(activities.get(uploadIndex).getAlternateUploadData());
        }
        else{
            GlobalState.userInfo.submitData(activities.get(uploadIndex).getUploadData());
        }
    }

    /**
     * Advances uploadIndex on each call; after the last upload, an arg1 of 10001 moves to the
     * BroadCast step and shares the collected cookies, and any other value moves on to fetching
     * cloud data.
     */
    void handleUploadMessage(Message message) {
        uploadIndex ++;

        if(this.activities.size() > uploadIndex) {
            uploadActivity();
        }
        else {
            if(message.arg1 == 10001) {
                syncState = SyncState.BroadCast;
                GlobalState.userInfo.shareWithGroup(RunUtils.getAccountGid(this), cookies, true, false, false);
            }
            else {
                fetchCloudData();
            }
        }
    }

    final void fetchCloudData(){
        syncState = SyncState.fetchNewDataFromCloud;
        Date endDate = new Date();
        Date startDate = new Date();
        // The range runs from the 1st of the current month, at the current time of day, up to now;
        // a call on the 17th at 14:05 starts on the 1st at 14:05.
        startDate.setDate(1);
        GlobalState.userInfo.fetchMergedRecords(RunUtils.getAccountGid(this), startDate, endDate, true);
    }


    final void finishEpo(){
        stopEpoTransfer();
    }

    private void fetchEpoFile(){
        syncState = SyncState.fetchEPOFileFromCloud;

        try {
            // Any exception while building the URL or starting the download falls back to a copy
            // of the file already in storage.
            String strURL = EnvironmentConfig.getResUrl(this) + "/app/get/res/goliferesources%252Fepos%252F" + MACTCLASSICFileName;
            downloadFile(strURL, MACTCLASSICFileName);
        } catch (Exception exception) {
            loadEpoFromStorage();
        }
    }

    private void downloadFile(String url,String fileName)
    {
        ApkDownloader localApkDownloader = new ApkDownloader(new ApkDownloadCallback(this));

        // Arguments are the URL, a directory with at least 12 MiB (12,582,912 bytes) free, the
        // file name and the account token, in that order.
        localApkDownloader.execute(new String[] { url, GetFreeSpace.getPath_with_EnoughSpace(1024 * 1024 * 12, this), fileName, GlobalState.accountToken });
    }

    final void loadEpoFromStorage(){
		try {
            // The path is found with the same 12 MiB free-space request that downloadFile uses.
            String filename = GetFreeSpace.getPath_with_EnoughSpace(1024 * 1024 * 12, this)+File.separator+MACTCLASSICFileName;
            File file = new File(filename);
            if (file.exists()) {
                int size = (int)file.length();
                // A file smaller than one 73-byte record, a missing file or any exception sends
                // the EPO stop command instead of any data.
                if(size >= OFFSET_RECORD_SIZE) {
                    byte[] bytes = new byte[size];
                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                    buf.read(bytes, 0, bytes.length);
                    buf.close();

                    // Whole records only: 730 bytes give 10 records, and 800 bytes also give 10,
                    // with the last 70 bytes left out of epoRecords.
                    epoRecordCount = size / OFFSET_RECORD_SIZE;

                    if(epoRecordCount != 0) {
                       epoRecords = new byte[epoRecordCount][OFFSET_RECORD_SIZE];
                        for (int i = 0; i < epoRecordCount; i++) {
                            for (int j = 0; j < OFFSET_RECORD_SIZE; j++)
                                epoRecords[i][j] = bytes[i * OFFSET_RECORD_SIZE + j];
                        }
                    }
                    epoRecordIndex = 0;

                    // The record index is reset before the start command, so sending always begins
                    // with the first record.
                    startSendingEpo();
                }
                else{
                    stopEpoTransfer();
                }
            }
            else {
                stopEpoTransfer();
            }
		} catch (Exception e) {
            stopEpoTransfer();
		}
	}

	final void startSendingEpo(){
        syncState = SyncState.startSendingEPOData;
        BleManager.writeData(new byte[]{0x00, (byte)0x4B, BleManager.statusByte});

        // The EPO start command gets a 3-second timeout instead of the usual one second.
        commandHandler.postDelayed(commandTimeoutTask, 1000 * 3);
    }

	/**
	 * Resets both the sent count and the record index before posting the send task, so each EPO
	 * pass starts from record 0.
	 */
	final void beginEpoSend() {
		epoSentCount = 0;
		epoRecordIndex = 0;

        sendEpoChunks();
	}

	final void sendEpoChunks() {
        syncState = SyncState.sendEPOData;

        epoChunkIndex = 0;
        // post runs epoSendTask on the next loop turn with no delay, with epoChunkIndex reset to 0
        // first.
        epoHandler.post(epoSendTask);
    }

    final void stopEpoTransfer() {
        sendStopEpoCommand();
    }

    /**
     * Sends 00 60 status with a one-second timeout; this is the path that every EPO load failure
     * ends on.
     */
    private void sendStopEpoCommand() {
        syncState = SyncState.stopSendingEPOData;

        BleManager.writeData(new byte[]{0x00, (byte)0x60, BleManager.statusByte});
        commandHandler.postDelayed(commandTimeoutTask, 1000);
    }

    final void checkUploadedSize() {

        // With no activities, transmission is stopped at once; when the uploaded count matches the
        // list size, marking starts at index 0; any mismatch stops transmission instead, and an
        // analytics event records which case happened.
        if(activities.size() == 0) {
            syncState = SyncState.StopActivityTransmission;
            requestTransmissionStop();
        }
        else if(uploadedActivityCount == activities.size())
        {
            syncState = SyncState.MarkRunActivity;
            runActivityIndex = 0;
            sendRunActivity(RunUtils
                    .toLittleEndianTimestampBytes(activities.get(runActivityIndex).getStartTime()));

            HashMap<String, String> map = new HashMap<>();
            map.put("Size match", "Yes");
            MobclickAgent.onEvent(this, "CHECK_UPLOAD_ATIVITIES_SIZE", map);
        }
        else {
            syncState = SyncState.StopActivityTransmission;
            requestTransmissionStop();

            HashMap<String, String> map = new HashMap<>();
            map.put("Size match", "No");
            // Example detail value: 5 activities with 3 uploaded gives "Total:5, Upload:3".
            map.put("Diff", String.format("Total:%d, Upload:%d", activities.size(),uploadedActivityCount));
            MobclickAgent.onEvent(this, "CHECK_UPLOAD_ATIVITIES_SIZE", map);
        }
    }

    final void handleCloudError() {
        // Failures while broadcasting cookies or fetching cloud data retry the fetch, up to
        // commandRetryLimit times. Later or other cloud failures end the sync.
        if((syncState == SyncState.BroadCast || syncState == SyncState.fetchNewDataFromCloud) && cloudRetryCount++ < commandRetryLimit) {
            // cloudRetryCount is compared before it is incremented, so counts 0, 1 and 2 pass and
            // the fourth failure ends the sync; the && means the count only grows in the two
            // retryable states.
            fetchCloudData();
        }
        else{
            commandHandler.removeCallbacks(commandTimeoutTask);
            timeoutHandler.removeCallbacks(timeoutTask);
            nmeaHandler.removeCallbacks(nmeaTask);


            logSyncStatus("Sync Failed");

            // The ordinal is taken before the state becomes CloudSyncError, so the listener
            // receives the step that failed.
            int sourceOrdinal = syncState.ordinal();
            syncState = SyncState.CloudSyncError;

            progressListener.onProgress("Sync Failed",0,0,0, sourceOrdinal);
        }
    }

    private void completeCloudUpload(){
        progressListener.onProgress("uploadActivitiesToCloud", 0, 0, 0,0);

        // The flag is set before the cookie request, so the login started here counts as part of a
        // cloud sync that has already begun.
        cloudSyncStarted = true;
        requestCookie();
    }

    /**
     * A private alias used by restartSync; it performs exactly the same steps as
     * completeCloudUpload.
     */
    private void restartCookieFlow() {
        completeCloudUpload();
    }

    // ==================== Cloud Cookie Login ====================

    final void requestCookie(){
		syncState = SyncState.GetCookie;
		// A fresh array replaces the old cookies before each login, so cookies from an earlier
		// attempt are never shared again.
		cookies = new JSONArray();

        // The login result is delivered to cookieCallback, which was built with this service when
        // the field was initialized.
        RunUtils.startCloudSync(this, cookieCallback);
	}

}
