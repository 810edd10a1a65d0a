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

import com.melridor.run.second.ble.gatt.XProConfig;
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
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.io.GetFreeSpace;

/**
 * Background service that syncs activity and fitness records from the
 * GoWatch X-PRO over BLE and uploads them to the cloud.
 *
 * <p>The sync runs as a state machine ({@link SyncCommand}). Communication with
 * the bound {@link Activity} goes through the {@link SyncOperation} binder and
 * the {@link SyncEventListener} callback.
 */
public class RunSyncServiceForXPRO extends Service {

    /** Callback interface for reporting sync progress back to the bound Activity. */
    public interface SyncEventListener {
        /**
         * Called whenever the sync progresses through a major step.
         *
         * @param eventTag a string identifying the event type
         * @param total    total number of items to process
         * @param current  index of the currently processed item (1-based)
         * @param percent  an additional count, such as the NMEA size or the overall step count
         * @param state    the ordinal of the failed state on errors, otherwise a progress position
         */
        void onEvent(String eventTag, int total, int current, int percent, int state);
    }

    Activity activity;
    SyncEventListener listener;
    JSONArray pendingData = new JSONArray();

    int timeoutSeconds = 120;
    final int retryLimit = 3;
    private final int maxReconnects = 5;
    int nmeaRetryCount = 0;
    private final int nmeaRetryLimit = 5;
    int reconnectCount = 0;
    int recordIndex = 0;
    SyncCommand state = SyncCommand.Initial;
    Handler finishHandler = new Handler();

    final Runnable finishRunnable = new RetryNotificationTask(this);

    int connectAttempts = 0;
    boolean syncStarted = false;
    int pendingCount = 0;
    int lapCount = 0;
    String lastStatus = "";
    Handler nmeaHandler = new Handler();
    Runnable nmeaRunnable = new NmeaProgressTask(this);
    Handler fitnessHandler = new Handler();
    Runnable fitnessRunnable = new XproFitnessDataTask(this);
    Handler commandHandler = new Handler();
    Runnable commandRunnable = new XproStateDispatchTask(this);
    StringBuilder logBuilder = null;
    boolean fitnessPending = false;
    int currentDevice = -1;
    ArrayList<ActivityRecord> activityRecords = new ArrayList<>();
    ArrayList<ActivityRecord2> pendingRecords = new ArrayList<>();
    int activityIndex = 0;
    private int uploadIndex = 0;
    private int markIndex = 0;
    /**
     * This counter is static, so every instance of the service shares it.
     */
    protected static byte sequence = 0;
    String storagePath = "";
    boolean syncActive = false;
    private Handler connectHandler = new Handler();
    private Runnable connectTimeoutRunnable = new XproScanStartTask(this);
    private BluetoothAdapter.LeScanCallback scanCallback = new ScanCallbackAdapter(this);
    private BroadcastReceiver xproReceiver = new XproSyncReceiver(this);
    private int totalNmea = 0;
    int totalReconnects = 0;
    int reconnects = 0;
    private boolean cloudPending = false;
    private int cloudRetryCount = 0;
    boolean cloudSyncComplete = false;
    int uploadedCount = 0;
    private AuthCallbacks.LoginCallback loginCallback = new AuthResultCallback(this);
    /**
     * Cloud upload results arrive through this handler on the thread that created the service.
     */
    Handler cloudResultHandler = new XproMessageHandler(this);

    /**
     * Returns an {@link IntentFilter} covering all XPRO BLE broadcast actions
     * that the sync service needs to receive.
     *
     * @return a filter for disconnect, error, data, battery and RSSI actions
     */
    private static IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_DISCONNECT_X_PRO");
        filter.addAction("ACTION_DISCOVER_SERVICE_FAILED_X_PRO");
        filter.addAction("ACTION_DATA_AVAILABLE_X_PRO");
        filter.addAction("ACTION_BATTERY_DATA_X_PRO");
        filter.addAction("ACTION_GET_RSSI_X_PRO");
        return filter;
    }

    /**
     * Called when a client binds to this service.
     * Initializes the BLE device manager, determines storage path,
     * and registers the XPRO BLE receiver.
     *
     * @param intent the binding intent
     * @return a new {@link SyncOperation} binder instance
     */
    @Override
    public IBinder onBind(Intent intent) {
        XProConfig.profile.setServiceContext(this);
        storagePath = GetFreeSpace.getPath_with_EnoughSpace(0L, this);
        if (XProConfig.profile.bluetoothAdapter == null) {
            XProConfig.profile.init();
        }
        // The receiver is registered on every bind; onUnbind catches IllegalArgumentException so
        // that unregistering a receiver that is not registered does not crash.
        registerReceiver(xproReceiver, createFilter());
        return new SyncOperation();
    }

    /**
     * Called when all clients have unbound from this service.
     * Turns off the device manager's sync mode and unregisters the XPRO receiver.
     *
     * @param intent the original unbind intent
     * @return the result of the superclass implementation
     */
    @Override
    public boolean onUnbind(Intent intent) {
        XProConfig.profile.setIncomingBusy(false);
        try {
            unregisterReceiver(xproReceiver);
        } catch (IllegalArgumentException e) {
        }
        return super.onUnbind(intent);
    }

    /**
     * Starts the sync process from the bound {@link Activity}.
     * If the BLE device is not already connected, initiates a BLE scan;
     * otherwise proceeds directly to cookie retrieval.
     *
     * @param activity the calling activity
     * @param listener callback for reporting sync progress events
     */
    private void startSync(Activity activity, SyncEventListener listener) {
        this.activity = activity;
        RunUtils.logSync(this.activity, "GoWatch X-PRO start sync");
        this.totalNmea = 0;
        this.totalReconnects = 0;
        this.syncActive = true;
        this.listener = listener;
        this.connectAttempts = 0;
        this.cloudSyncComplete = false;
        if (!XProConfig.profile.isConnected()) {
            this.state = SyncCommand.ConnectionDevice;
            // The adapter is kept in a field because onScanFinished must stop the scan with the
            // same callback.
            this.bluetoothAdapter = ((BluetoothManager) this.activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            this.bluetoothAdapter.startLeScan(this.scanCallback);
            // If no device is found within 5 seconds, connectTimeoutRunnable runs; onScanFinished
            // cancels it.
            this.connectHandler.postDelayed(this.connectTimeoutRunnable, 5000L);
        } else {
            requestCookie();
        }
    }

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Called when the BLE scan finishes. Stops scanning, cancels the scan
     * timeout, starts a 60 second watchdog timer and notifies
     * {@link NotificationListenerForRUN}.
     */
    final void onScanFinished() {
        this.bluetoothAdapter.stopLeScan(this.scanCallback);
        this.connectHandler.removeCallbacks(this.connectTimeoutRunnable);
        // The 60-second watchdog is removed in onSyncComplete, onSyncFailed and on fatal cloud
        // errors.
        this.finishHandler.postDelayed(this.finishRunnable, 60000L);
        NotificationListenerForRUN.connectXpro(true);
    }

    /**
     * Parses an activity summary packet from the XPRO device into
     * an {@link ActivitySummary} object.
     *
     * @param rawBytes the raw byte array received in the broadcast value
     * @return the populated activity summary
     */
    ActivitySummary parseSummary(byte[] rawBytes) {
        int activityType = rawBytes[0] & 255;
        byte[] startTimeBytes = new byte[4];
        for (int i = 0; i < startTimeBytes.length; i++) {
            startTimeBytes[i] = rawBytes[i + 1];
        }
        byte[] durationBytes = new byte[4];
        for (int i2 = 0; i2 < durationBytes.length; i2++) {
            durationBytes[i2] = rawBytes[i2 + 1 + 4];
        }
        byte[] distanceBytes = new byte[4];
        for (int i3 = 0; i3 < distanceBytes.length; i3++) {
            distanceBytes[i3] = rawBytes[i3 + 1 + 4 + 4];
        }
        byte[] paceBytes = new byte[4];
        for (int i4 = 0; i4 < paceBytes.length; i4++) {
            paceBytes[i4] = rawBytes[i4 + 1 + 4 + 4 + 4];
        }
        byte[] caloriesBytes = new byte[4];
        for (int i5 = 0; i5 < caloriesBytes.length; i5++) {
            // Calories start at offset 25, not 17: the 8 bytes at offsets 17-24 are skipped and
            // never parsed here.
            caloriesBytes[i5] = rawBytes[i5 + 1 + 4 + 4 + 4 + 4 + 4 + 4];
        }
        byte[] stepsBytes = new byte[4];
        for (int i6 = 0; i6 < stepsBytes.length; i6++) {
            // Steps occupy offsets 29-32, so the packet must hold at least 34 bytes for the
            // heart-rate read below to stay in range.
            stepsBytes[i6] = rawBytes[i6 + 1 + 4 + 4 + 4 + 4 + 4 + 4 + 4];
        }
        // Offset 33 is read as an unsigned byte, so values up to 255 are reported as they are in
        // the summary string.
        int avgHeartbeats = rawBytes[33] & 255;
        ActivitySummary summary = new ActivitySummary();
        // The start time is seconds since the epoch as a signed 32-bit int; multiplying by 1000L
        // widens to long milliseconds before the Date is built, so the product does not overflow.
        summary.setStartTime(RunUtils.formatDate(new Date(ByteBuffer.wrap(startTimeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
        summary.setPace(String.valueOf(ByteBuffer.wrap(paceBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
        summary.setDuration(String.valueOf(ByteBuffer.wrap(durationBytes).order(ByteOrder.LITTLE_ENDIAN).getInt()));
        summary.setDistance(String.valueOf(ByteBuffer.wrap(distanceBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
        summary.setCalories(String.valueOf(ByteBuffer.wrap(caloriesBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
        summary.setSteps(String.valueOf(ByteBuffer.wrap(stepsBytes).order(ByteOrder.LITTLE_ENDIAN).getInt()));
        summary.setSubType(String.valueOf(activityType));
        summary.setAvgHeartbeats(String.valueOf(avgHeartbeats));
        return summary;
    }

    /**
     * Parses an extended activity summary packet that additionally carries
     * bytes 35 and 36 and maps activity types 20-24 to 240-244.
     *
     * @param rawBytes the raw byte array received in the broadcast value
     * @return the populated activity summary with extended fields
     */
    final ActivitySummary parseSummaryExtended(byte[] rawBytes) {
        int activityType = rawBytes[0] & 255;
        byte[] startTimeBytes = new byte[4];
        for (int i = 0; i < startTimeBytes.length; i++) {
            startTimeBytes[i] = rawBytes[i + 1];
        }
        byte[] durationBytes = new byte[4];
        for (int i2 = 0; i2 < durationBytes.length; i2++) {
            durationBytes[i2] = rawBytes[i2 + 1 + 4];
        }
        byte[] distanceBytes = new byte[4];
        for (int i3 = 0; i3 < distanceBytes.length; i3++) {
            distanceBytes[i3] = rawBytes[i3 + 1 + 4 + 4];
        }
        byte[] paceBytes = new byte[4];
        for (int i4 = 0; i4 < paceBytes.length; i4++) {
            paceBytes[i4] = rawBytes[i4 + 1 + 4 + 4 + 4];
        }
        byte[] caloriesBytes = new byte[4];
        for (int i5 = 0; i5 < caloriesBytes.length; i5++) {
            caloriesBytes[i5] = rawBytes[i5 + 1 + 4 + 4 + 4 + 4 + 4 + 4];
        }
        byte[] stepsBytes = new byte[4];
        for (int i6 = 0; i6 < stepsBytes.length; i6++) {
            stepsBytes[i6] = rawBytes[i6 + 1 + 4 + 4 + 4 + 4 + 4 + 4 + 4];
        }
        int avgHeartbeats = rawBytes[33] & 255;
        // Offset 34 is skipped; cadence and high cadence are read from 35 and 36, so this variant
        // needs a packet of at least 37 bytes.
        int avgCadence = rawBytes[35] & 255;
        int maxCadence = rawBytes[36] & 255;
        ActivitySummary summary = new ActivitySummary();
        summary.setStartTime(RunUtils.formatDate(new Date(ByteBuffer.wrap(startTimeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
        summary.setPace(String.valueOf(ByteBuffer.wrap(paceBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
        summary.setDuration(String.valueOf(ByteBuffer.wrap(durationBytes).order(ByteOrder.LITTLE_ENDIAN).getInt()));
        summary.setDistance(String.valueOf(ByteBuffer.wrap(distanceBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
        summary.setCalories(String.valueOf(ByteBuffer.wrap(caloriesBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
        summary.setSteps(String.valueOf(ByteBuffer.wrap(stepsBytes).order(ByteOrder.LITTLE_ENDIAN).getInt()));
        // Only device types 20-24 are remapped, to 240-244 (e.g. 22 becomes 242); any other type
        // leaves the activity type unset on this summary, unlike parseSummary, which always copies
        // it.
        switch (activityType) {
            case 20:
                summary.setSubType(String.valueOf(240));
                break;
            case 21:
                summary.setSubType(String.valueOf(241));
                break;
            case 22:
                summary.setSubType(String.valueOf(242));
                break;
            case 23:
                summary.setSubType(String.valueOf(243));
                break;
            case 24:
                summary.setSubType(String.valueOf(244));
                break;
        }
        summary.setAvgHeartbeats(String.valueOf(avgHeartbeats));
        summary.setAvgCadence(String.valueOf(avgCadence));
        summary.setMaxCadence(String.valueOf(maxCadence));
        return summary;
    }

    /**
     * Clears the downloaded activities and asks the device for the total
     * number of stored activity records.
     */
    final void requestActivityRecords() {
        this.activityRecords.clear();
        byte[] data = {0, 48, sequence};
        XProConfig.profile.writeData(data);
        this.commandHandler.postDelayed(this.commandRunnable, 1000L);
    }

    /**
     * Starts downloading the first activity record. If there are no records,
     * transitions to firmware version query.
     */
    final void requestNextActivity() {
        if (this.activityRecords.size() == 0) {
            this.state = SyncCommand.GetDeviceFirmwareVersion;
            requestFirmwareVersion();
        } else {
            this.state = SyncCommand.GetActivitySummary;
            this.activityIndex = 0;
            sendActivitySummary(RunUtils.toLittleEndianTimestampBytes(this.activityRecords.get(this.activityIndex).getStartTime()));
        }
    }

    /**
     * Requests the summary for the activity identified by the given id bytes.
     *
     * @param activityIdBytes activity id bytes
     */
    private void sendActivitySummary(byte[] activityIdBytes) {
        this.reconnects = 0;
        RunUtils.logSync(this.activity, " >> start sync activity");
        byte[] data = new byte[7];
        data[0] = 0;
        data[1] = 50;
        data[2] = sequence;
        // The id bytes are copied from offset 3; the 7-byte frame holds at most 4 of them.
        for (int i = 0; i < activityIdBytes.length; i++) {
            data[i + 3] = activityIdBytes[i];
        }
        XProConfig.profile.writeData(data);
        this.commandHandler.postDelayed(this.commandRunnable, 1000L);
    }

    /**
     * Requests lap data for the current activity. If the sport type is 2,
     * skips laps and goes directly to NMEA records.
     */
    final void requestActivityLap() {
        // Sport type 2 has no lap request; it goes straight to the NMEA count.
        if (this.activityRecords.get(this.activityIndex).getSportType() == 2) {
            requestNmeaRecords();
        } else {
            this.state = SyncCommand.GetActivityLap;
            sendActivityLap(RunUtils.toLittleEndianTimestampBytes(this.activityRecords.get(this.activityIndex).getStartTime()));
        }
    }

    /**
     * Requests the lap data for the given activity.
     *
     * @param activityIdBytes activity id bytes
     */
    private void sendActivityLap(byte[] activityIdBytes) {
        byte[] data = new byte[7];
        data[0] = 0;
        data[1] = 52;
        data[2] = sequence;
        for (int i = 0; i < activityIdBytes.length; i++) {
            data[i + 3] = activityIdBytes[i];
        }
        XProConfig.profile.writeData(data);
        this.commandHandler.postDelayed(this.commandRunnable, 1000L);
    }

    /**
     * Requests the total NMEA record count for the current activity.
     */
    final void requestNmeaRecords() {
        this.state = SyncCommand.GetTotalActivityNmeaRrcords;
        sendNmeaRecordsCount(RunUtils.toLittleEndianTimestampBytes(this.activityRecords.get(this.activityIndex).getStartTime()));
    }

    /**
     * Requests the total number of NMEA GPS records for the given activity,
     * with a 30 second timeout.
     *
     * @param activityIdBytes activity id bytes
     */
    private void sendNmeaRecordsCount(byte[] activityIdBytes) {
        byte[] data = new byte[7];
        data[0] = 0;
        data[1] = 54;
        data[2] = sequence;
        for (int i = 0; i < activityIdBytes.length; i++) {
            data[i + 3] = activityIdBytes[i];
        }
        XProConfig.profile.writeData(data);
        // Counting NMEA records gets 30 seconds instead of the usual 1-second command timeout.
        this.commandHandler.postDelayed(this.commandRunnable, 30000L);
    }

    /**
     * Begins downloading NMEA GPS data for the current activity.
     * If the total NMEA size is non-zero, sends the first request;
     * otherwise finishes the activity.
     */
    final void requestNmeaData() {
        this.state = SyncCommand.GetActivityNmeaData;
        // An activity with no NMEA data skips the chunk download entirely.
        if (this.activityRecords.get(this.activityIndex).getNmeaCount() != 0) {
            sendNmeaChunk(RunUtils.toLittleEndianTimestampBytes(this.activityRecords.get(this.activityIndex).getStartTime()), 0, this.activityRecords.get(this.activityIndex).getNmeaCount());
        } else {
            finishActivity();
        }
    }

    /**
     * Sends an NMEA data request to the device. Notifies the listener
     * with progress information and starts a retry timer.
     *
     * @param activityIdBytes activity id bytes
     * @param offset          start record index; sent multiplied by 3
     * @param totalNmeaBytes  total NMEA size; the last index sent is this minus one
     */
    final void sendNmeaChunk(byte[] activityIdBytes, int offset, int totalNmeaBytes) {
        // Any pending NMEA timer is cancelled before a new request so that only one retry timer
        // runs at a time.
        this.nmeaHandler.removeCallbacks(this.nmeaRunnable);
        this.listener.onEvent("UpdateNmea", this.activityRecords.size(), this.activityIndex + 1, totalNmeaBytes, 0);
        // Each new chunk request starts its own retry budget from zero.
        this.nmeaRetryCount = 0;
        byte[] data = new byte[19];
        data[0] = 0;
        data[1] = 60;
        data[2] = sequence;
        for (int i = 0; i < activityIdBytes.length; i++) {
            data[i + 3] = activityIdBytes[i];
        }
        // The offset goes out multiplied by 3 in little-endian order at bytes 7-10; an offset of
        // 10 is sent as 30.
        byte[] offsetBytes = RunUtils.intToBytes(offset * 3, ByteOrder.LITTLE_ENDIAN);
        for (int i2 = 0; i2 < offsetBytes.length; i2++) {
            data[i2 + 3 + 4] = offsetBytes[i2];
        }
        // Bytes 11-14 carry the last index, so a total of 90 is sent as 89; a total of 0 would
        // send -1, which requestNmeaData avoids by finishing the activity first.
        byte[] totalBytes = RunUtils.intToBytes(totalNmeaBytes - 1, ByteOrder.LITTLE_ENDIAN);
        for (int i3 = 0; i3 < totalBytes.length; i3++) {
            data[i3 + 3 + 4 + 4] = totalBytes[i3];
        }
        data[15] = 5;
        data[16] = 0;
        data[17] = 3;
        data[18] = 0;
        // When the link is down the write is skipped, but the timer below is still posted so that
        // the retry task can act on the missing reply.
        if (XProConfig.profile.isConnected()) {
            XProConfig.profile.writeData(data);
        }
        this.nmeaHandler.postDelayed(this.nmeaRunnable, 1000L);
    }

    /**
     * Completes processing of the current activity. Accumulates NMEA record
     * and reconnect counts, then advances to the next activity, restarts the
     * activity download, or transitions to firmware version query.
     */
    final void finishActivity() {
        // The NMEA size is divided by 3 to give a record count; a size of 300 is logged as 100
        // records.
        int nmeaCount = activityRecords.get(this.activityIndex).getNmeaCount() / 3;
        RunUtils.logSync(this.activity, String.format("    Total Activity Nmea Records %d, Reconnect %d", Integer.valueOf(nmeaCount), Integer.valueOf(reconnects)));
        this.totalReconnects += reconnects;
        this.totalNmea = nmeaCount + this.totalNmea;
        this.activityIndex++;
        if (this.activityRecords.size() > this.activityIndex) {
            this.state = SyncCommand.GetActivitySummary;
            sendActivitySummary(RunUtils.toLittleEndianTimestampBytes(activityRecords.get(this.activityIndex).getStartTime()));
        } else if (RunUtils.syncInProgress && this.activityRecords.size() > 0) {
            this.activityIndex = 0;
            this.state = SyncCommand.GetTotalActivityRecords;
            requestActivityRecords();
        } else {
            this.state = SyncCommand.GetDeviceFirmwareVersion;
            requestFirmwareVersion();
        }
    }

    /**
     * Requests the total fitness record count from the device.
     */
    final void requestFitnessTotal() {
        this.recordIndex = 0;
        this.lapCount = 0;
        byte[] data = {0, 67, sequence};
        XProConfig.profile.writeData(data);
        this.commandHandler.postDelayed(this.commandRunnable, 1000L);
    }

    /**
     * Initiates a fitness data download. If the device reported no fitness
     * records, begins the activity download phase. Otherwise requests all
     * fitness records starting from index 0.
     */
    final void requestFitnessData() {
        this.pendingRecords.clear();
        // recordIndex holds the device's fitness record count, set elsewhere; zero skips straight
        // to the activity download.
        if (this.recordIndex == 0) {
            this.state = SyncCommand.GetTotalActivityRecords;
            requestActivityRecords();
            return;
        }
        this.fitnessHandler.removeCallbacks(this.fitnessRunnable);
        this.reconnectCount = 0;
        byte[] data = new byte[9];
        data[0] = 0;
        data[1] = 69;
        // Every command frame has the layout {0, command code, sequence, payload...}; the static
        // sequence byte is shared by all of them.
        data[2] = sequence;
        // The start index is 0 and the count is recordIndex, each a 16-bit little-endian value, so
        // counts above 65535 would be truncated.
        byte[] startIndex = RunUtils.shortToBytes(0, ByteOrder.LITTLE_ENDIAN);
        data[3] = startIndex[0];
        data[4] = startIndex[1];
        byte[] totalCount = RunUtils.shortToBytes(this.recordIndex, ByteOrder.LITTLE_ENDIAN);
        data[5] = totalCount[0];
        data[6] = totalCount[1];
        data[7] = 5;
        data[8] = 0;
        XProConfig.profile.writeData(data);
        this.fitnessHandler.postDelayed(this.fitnessRunnable, 1000L);
    }

    /**
     * Queries the device's firmware version.
     */
    private void requestFirmwareVersion() {
        byte[] data = {0, 13, sequence, 1};
        XProConfig.profile.writeData(data);
        this.commandHandler.postDelayed(this.commandRunnable, 1000L);
    }

    /**
     * Transitions to the step goal setting phase.
     */
    final void requestStepGoal() {
        this.state = SyncCommand.SetStepGoal;
        sendStepGoal();
    }

    /**
     * Sends the daily step goal to the device.
     * The goal is clamped to 1000-20000 and defaults to 10000
     * if no step goal record is available.
     */
    private void sendStepGoal() {
        byte[] data = new byte[8];
        data[0] = 0;
        data[1] = 17;
        data[2] = sequence;
        data[3] = 3;
        int stepGoal = 10000;
        StepGoalRecord userRecord = RunUtils.deviceManager.getLatestStepGoal();
        if (userRecord != null) {
            stepGoal = userRecord.getStepGoal();
        }
        // Clamping keeps the goal within 1000-20000; 25000 becomes 20000 and 500 becomes 1000.
        if (stepGoal > 20000) {
            stepGoal = 20000;
        }
        if (stepGoal < 1000) {
            stepGoal = 1000;
        }
        // The goal is written little-endian at bytes 4-7, which fills the 8-byte frame exactly.
        byte[] goalBytes = RunUtils.intToBytes(stepGoal, ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < goalBytes.length; i++) {
            data[i + 4] = goalBytes[i];
        }
        XProConfig.profile.writeData(data);
        this.commandHandler.postDelayed(this.commandRunnable, 1000L);
    }

    /**
     * Delegates to {@link #beginSyncInternal()}.
     */
    final void beginSync() {
        beginSyncInternal();
    }

    /**
     * Enables the device manager's sync mode and starts the BLE data transmission.
     */
    final void startTransmission() {
        XProConfig.profile.setIncomingBusy(true);
        this.state = SyncCommand.StartActivityTransmission;
        sendStartTransmission();
    }

    /**
     * Sends the start transmission command.
     */
    private void sendStartTransmission() {
        byte[] data = {0, 56, sequence};
        XProConfig.profile.writeData(data);
        this.commandHandler.postDelayed(this.commandRunnable, 1000L);
    }

    /**
     * Sends the stop transmission command.
     */
    private void sendStopTransmission() {
        byte[] data = {0, 62, sequence};
        XProConfig.profile.writeData(data);
        this.commandHandler.postDelayed(this.commandRunnable, 1000L);
    }

    /**
     * Marks the activities if no fitness upload was made; otherwise sends
     * command 73 when {@code RunUtils.syncLogDisabled} is set, or stops the
     * transmission.
     */
    private void stopTransmission() {
        // cloudPending is true only after uploadActivities has handed a fitness request to the
        // uploader.
        if (!this.cloudPending) {
            markRunActivities();
        } else if (RunUtils.syncLogDisabled) {
            byte[] data = {0, 73, sequence};
            XProConfig.profile.writeData(data);
            this.commandHandler.postDelayed(this.commandRunnable, 1000L);
        } else {
            this.state = SyncCommand.StopActivityTransmission;
            sendStopTransmission();
        }
    }

    /**
     * Begins acknowledging each downloaded activity to the device, starting
     * with the first record, when the uploaded count matches the downloaded
     * count; otherwise stops transmission. If no activities exist, stops
     * transmission directly. The size check is reported to analytics.
     */
    final void markRunActivities() {
        if (this.activityRecords.size() == 0) {
            this.state = SyncCommand.StopActivityTransmission;
            sendStopTransmission();
            return;
        }
        // Activities are acknowledged on the device only when every downloaded activity was
        // uploaded; a mismatch stops transmission without marking any of them.
        if (this.uploadedCount == this.activityRecords.size()) {
            this.state = SyncCommand.MarkRunActivity;
            this.markIndex = 0;
            sendMarkRunActivity(RunUtils.toLittleEndianTimestampBytes(this.activityRecords.get(this.markIndex).getStartTime()));
            HashMap<String, String> eventData = new HashMap<>();
            eventData.put("Size match", "Yes");
            com.umeng.analytics.MobclickAgent.onEvent(this, "CHECK_UPLOAD_ATIVITIES_SIZE", eventData);
        } else {
            this.state = SyncCommand.StopActivityTransmission;
            sendStopTransmission();
            HashMap<String, String> eventData = new HashMap<>();
            eventData.put("Size match", "No");
            eventData.put("Diff", String.format("Total:%d, Upload:%d", this.activityRecords.size(), this.uploadedCount));
            com.umeng.analytics.MobclickAgent.onEvent(this, "CHECK_UPLOAD_ATIVITIES_SIZE", eventData);
        }
    }

    /**
     * Tells the device that the given activity has been processed.
     *
     * @param activityIdBytes activity id bytes
     */
    private void sendMarkRunActivity(byte[] activityIdBytes) {
        // Progress runs over twice the activity count; the upload phase fills the first half and
        // marking fills the second, e.g. the 2nd of 5 marks reports position 7 of 10.
        this.listener.onEvent("markRunActivity", this.activityRecords.size(), this.markIndex + 1, this.activityRecords.size() * 2, this.activityRecords.size() + this.markIndex + 1);
        byte[] data = new byte[7];
        data[0] = 0;
        data[1] = 65;
        data[2] = sequence;
        for (int i = 0; i < activityIdBytes.length; i++) {
            data[i + 3] = activityIdBytes[i];
        }
        XProConfig.profile.writeData(data);
        this.commandHandler.postDelayed(this.commandRunnable, 1000L);
    }

    /**
     * Advances to the next activity to acknowledge. If all activities have
     * been acknowledged, stops transmission.
     */
    final void nextMarkRunActivity() {
        this.markIndex++;
        if (this.activityRecords.size() > this.markIndex) {
            sendMarkRunActivity(RunUtils.toLittleEndianTimestampBytes(this.activityRecords.get(this.markIndex).getStartTime()));
        } else {
            this.state = SyncCommand.StopActivityTransmission;
            sendStopTransmission();
        }
    }

    /**
     * Sends command 64 and re-posts the command timeout.
     */
    final void sendCommandDelayed() {
        byte[] data = {0, 64, sequence};
        XProConfig.profile.writeData(data);
        this.commandHandler.postDelayed(this.commandRunnable, 1000L);
    }

    /**
     * Sends command 64 without scheduling a timeout.
     */
    final void sendFinalCommand() {
        byte[] data = {0, 64, sequence};
        XProConfig.profile.writeData(data);
    }

    /**
     * Sends command 64 without scheduling a timeout.
     */
    final void sendFinalCommandNoWait() {
        byte[] data = {0, 64, sequence};
        XProConfig.profile.writeData(data);
    }

    /**
     * Handles a fatal BLE sync failure. Cancels all timers,
     * sets the state to {@link SyncCommand#DeviceSyncError}, and notifies
     * the listener with the ordinal of the failed state.
     */
    final void onSyncFailed() {
        logSyncStatus("Sync Failed");
        // The ordinal is captured before the state is overwritten so that the listener learns
        // which step failed.
        int previousState = this.state.ordinal();
        this.state = SyncCommand.DeviceSyncError;
        this.syncActive = false;
        this.commandHandler.removeCallbacks(this.commandRunnable);
        this.finishHandler.removeCallbacks(this.finishRunnable);
        this.nmeaHandler.removeCallbacks(this.nmeaRunnable);
        this.listener.onEvent("Sync Failed", 0, 0, 0, previousState);
    }

    /**
     * Called when the entire sync operation completes successfully.
     * Cancels all timers, logs the total NMEA count and reconnects,
     * and notifies the listener.
     */
    final void onSyncComplete() {
        this.commandHandler.removeCallbacks(this.commandRunnable);
        this.finishHandler.removeCallbacks(this.finishRunnable);
        this.nmeaHandler.removeCallbacks(this.nmeaRunnable);
        logSyncStatus("Sync Complete");
        this.state = SyncCommand.End;
        this.listener.onEvent("Sync Complete", this.activityRecords.size(), this.activityRecords.size(), 0, 0);
    }

    /**
     * Logs the current sync status (success or failure) along with
     * NMEA and reconnect counts, and shows it shortly afterwards.
     *
     * @param status "Sync Complete" or "Sync Failed"
     */
    private void logSyncStatus(String status) {
        if (status.equals("Sync Failed")) {
            int currentIndex;
            // The index is clamped to the last record so that it never runs past the list after
            // finishActivity has advanced it.
            if (this.activityIndex < this.activityRecords.size() - 1) {
                currentIndex = this.activityIndex;
            } else {
                currentIndex = this.activityRecords.size() - 1;
            }
            // Index 0 is never counted, and neither is an empty list (index -1).
            if (currentIndex > 0) {
                this.totalNmea += this.activityRecords.get(currentIndex).getTrack().getPoints().size();
            }
        }
        if (!RunUtils.syncLogDisabled) {
            final String logMessage = String.format(status + ", Total Nmea %d, Total Reconnect %d", this.totalNmea, this.totalReconnects);
            RunUtils.logSync(this.activity, logMessage);
            new Handler().postDelayed(new ShowMessageOnUiTask(this, logMessage), 2000L);
        }
    }

    /**
     * Uploads the downloaded fitness records to the cloud server.
     * If there are no pending records, or building the request fails,
     * proceeds to {@link #startCloudUpload()}.
     */
    final void uploadActivities() {
        try {
            // The flag is cleared first so that an empty batch or a build error counts as no
            // fitness upload in stopTransmission.
            this.cloudPending = false;
            if (this.pendingRecords.size() == 0) {
                startCloudUpload();
                return;
            }
            JSONObject requestBody = new JSONObject();
            JSONArray inputData = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("gid", RunUtils.getAccountGid(this));
            item.put("memberID", 1);
            String deviceName = null;
            JSONArray locationTimes = new JSONArray();
            Iterator<ActivityRecord2> it = this.pendingRecords.iterator();
            while (it.hasNext()) {
                ActivityRecord2 record = it.next();
                // The first record's source name is used for the whole batch; the fixed name
                // applies only when every source name is null.
                if (deviceName == null) {
                    deviceName = record.getSourceName();
                }
                locationTimes.put(record.toSummaryJson());
            }
            if (deviceName == null) {
                deviceName = "GoWatchXPRO";
            }
            item.put("sourceName", deviceName);
            item.put("data", locationTimes);
            inputData.put(item);
            requestBody.put("inputData", inputData);
            // The flag is set only after the body is built, so a JSONException leaves it false and
            // the flow goes on to the activity upload.
            this.cloudPending = true;
            GlobalState.userInfo.updateItem(RunUtils.getAccountGid(this), requestBody);
        } catch (JSONException e) {
            startCloudUpload();
        }
    }

    /**
     * Starts uploading downloaded activities one by one to the cloud.
     * If no activities exist, fetches cloud data directly.
     */
    final void startCloudUpload() {
        this.uploadIndex = 0;
        this.cloudRetryCount = 0;
        if (this.activityRecords.size() == 0) {
            fetchCloudData();
        } else {
            this.uploadedCount = 0;
            this.state = SyncCommand.UploadToCloud;
            uploadActivityAt();
        }
    }

    /**
     * Uploads the activity at {@code uploadIndex}. Records of sport type 4
     * use their alternate upload data.
     */
    private void uploadActivityAt() {
        // The upload phase fills the first half of the same doubled progress range used by
        // marking.
        this.listener.onEvent("uploadActivitiesToCloud", this.activityRecords.size(), this.uploadIndex + 1, this.activityRecords.size() * 2, this.uploadIndex + 1);
        ActivityRecord record = this.activityRecords.get(this.uploadIndex);
        if (record.getSportType() == 4) {
            GlobalState.userInfo.submitData(record.getAlternateUploadData());
        } else {
            GlobalState.userInfo.submitData(record.getUploadData());
        }
    }

    /**
     * Called when an upload completes. If more activities remain,
     * uploads the next one. If the result code is 10001, broadcasts the
     * pending data; otherwise fetches cloud data.
     *
     * @param result the message indicating the upload result
     */
    void onUploadResult(Message result) {
        // The index advances before the bounds check, so the result of the last upload decides
        // between broadcast and fetch.
        this.uploadIndex++;
        if (this.activityRecords.size() > this.uploadIndex) {
            uploadActivityAt();
        } else if (result.arg1 == 10001) {
            this.state = SyncCommand.BroadCast;
            GlobalState.userInfo.shareWithGroup(RunUtils.getAccountGid(this), this.pendingData, true, false, false);
        } else {
            fetchCloudData();
        }
    }

    /**
     * Fetches new data from the cloud from the first day of the current month until now.
     */
    final void fetchCloudData() {
        this.state = SyncCommand.fetchNewDataFromCloud;
        Date now = new Date();
        Date monthStart = new Date();
        // setDate(1) moves only the day of month and keeps the current time of day, so the range
        // starts on the 1st at the current clock time.
        monthStart.setDate(1);
        GlobalState.userInfo.fetchMergedRecords(RunUtils.getAccountGid(this), monthStart, now, true);
    }

    /**
     * If no activities or fitness records were downloaded, stops the BLE
     * transmission; otherwise continues through {@link #stopTransmission()}.
     */
    final void checkPendingUploads() {
        if (this.activityRecords.size() == 0 && this.pendingRecords.size() == 0) {
            this.state = SyncCommand.StopActivityTransmission;
            sendStopTransmission();
        } else {
            stopTransmission();
        }
    }

    /**
     * Handles cloud error responses. If currently broadcasting or fetching
     * cloud data, re-fetches cloud data up to {@code retryLimit} times.
     * Otherwise treats it as a fatal sync failure.
     */
    final void onCloudError() {
        // Failures during the broadcast or fetch phase are retried by fetching again, up to
        // retryLimit times; after that the sync ends as a cloud failure.
        if ((this.state == SyncCommand.BroadCast || this.state == SyncCommand.fetchNewDataFromCloud) && this.cloudRetryCount < this.retryLimit) {
            this.cloudRetryCount++;
            fetchCloudData();
            return;
        }
        this.commandHandler.removeCallbacks(this.commandRunnable);
        this.finishHandler.removeCallbacks(this.finishRunnable);
        this.nmeaHandler.removeCallbacks(this.nmeaRunnable);
        logSyncStatus("Sync Failed");
        this.syncActive = false;
        // As in onSyncFailed, the failing state's ordinal is saved before the switch to
        // CloudSyncError.
        int previousState = this.state.ordinal();
        this.state = SyncCommand.CloudSyncError;
        this.listener.onEvent("Sync Failed", 0, 0, 0, previousState);
    }

    /**
     * Notifies the listener with an "uploadActivitiesToCloud" event,
     * marks the cloud sync as complete and requests a new cookie.
     */
    private void resetUpload() {
        this.listener.onEvent("uploadActivitiesToCloud", 0, 0, 0, 0);
        // Because this flag is set before the cookie request, the login callback can tell this
        // request apart from the first one made when the sync starts.
        this.cloudSyncComplete = true;
        requestCookie();
    }

    /**
     * Delegates to {@link #resetUpload()}.
     */
    private void beginSyncInternal() {
        resetUpload();
    }

    /**
     * Transitions to the {@link SyncCommand#GetCookie} state, resets the
     * pending data and requests a cookie from the cloud.
     */
    final void requestCookie() {
        this.state = SyncCommand.GetCookie;
        // A fresh array is created on each cookie request, so data from an earlier run is not
        // broadcast again.
        this.pendingData = new JSONArray();
        RunUtils.startCloudSync(this, this.loginCallback);
    }

    /**
     * Binder that provides the bound {@link Activity} with access to
     * the service's API for starting a sync operation.
     */
    public class SyncOperation extends Binder {
        /**
         * Starts the sync process.
         *
         * @param activity the calling activity
         * @param listener callback for progress events
         */
        public void startSync(Activity activity, SyncEventListener listener) {
            RunSyncServiceForXPRO.this.startSync(activity, listener);
        }
    }

    /**
     * Enumeration of all possible states during the X-PRO sync lifecycle.
     */
    public enum SyncCommand {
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
        End;
    }
}
