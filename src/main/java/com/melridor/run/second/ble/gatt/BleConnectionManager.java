/*
 * Manages one BLE GATT link to a watch: it resolves the device from a MAC address, schedules
 * connects through ConnectTask, finds the configured service's write and read characteristics,
 * enables notifications and then marks the link connected. Notifications reach onResponse, which
 * handles firmware-version and acknowledgement frames and broadcasts every frame except a consumed
 * firmware reply. Outgoing requests wait in pendingRequests and go out as 20-byte frames, each
 * sent after the device acknowledges the previous one or resent on a one-second timeout. A context
 * must be set and init() called first; the package's runnables read and write the manager's fields
 * directly.
 */
package com.melridor.run.second.ble.gatt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import com.melridor.run.second.R;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.data.HealthDataDao;
import com.melridor.run.second.ui.data.ByteContent;
import com.melridor.run.second.util.RunUtils;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

public class BleConnectionManager {
    private static final int MAX_TIMEOUT_UNUSED = 0;

    protected boolean connected = false;
    public BluetoothAdapter bluetoothAdapter = null;
    BluetoothDevice bluetoothDevice = null;
    public BluetoothGatt gatt = null;
    private BluetoothGattCharacteristic writeCharacteristic = null;
    private BluetoothGattCharacteristic readCharacteristic = null;

    /**
     * Static, so one value is shared by every manager instance; true marks a background-polling
     * connect, which scheduleConnect delays by 5 seconds and ConnectTask clears right after
     * calling connectGatt.
     */
    static boolean autoConnect = false;
    /**
     * One delay in milliseconds used twice: the wait before rssiRunnable fires and the
     * acknowledgement timeout for each outgoing request frame.
     */
    private final int timeoutMs = 1000;
    Handler connectHandler = null;
    Handler rssiHandler = null;
    Handler handler = null;

    private HandlerThread handlerThread;
    /**
     * Handler on the IncomingEvent background thread created in init(); the frame acknowledgement
     * timeout runs on it.
     */
    private Handler incomingHandler = null;

    private String writeUuid;
    private String readUuid;
    private String serviceUuid;
    /**
     * Standard Client Characteristic Configuration descriptor UUID, written to switch
     * notifications on at the device.
     */
    private String descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Parsed in the constructor, so a malformed string throws there; the other UUIDs stay strings
     * because findCharacteristics matches them by substring.
     */
    private UUID notifyUuid;

    private Context appContext = null;
    private Context serviceContext = null;
    private NotificationManager notificationManager = null;

    /**
     * Bytes before the payload in the first frame of a request (header, command, feature, status,
     * two length bytes), leaving 20 - 6 = 14 payload bytes.
     */
    private final int headerSize = 6;
    private final int firstFrameOpcode = 0x0e;

    private final int frameFlagStart = 0x01;
    private final int frameFlagEnd = 0x13;
    private final byte frameTypeZero = 0x00;

    /**
     * Size of every outgoing request frame; continuation frames use one header byte and so carry
     * 19 payload bytes.
     */
    private final int maxPacketSize = 20;
    /**
     * Start of the 5-second window in which a firmware-version reply is accepted; a value of 0
     * means the window is already closed.
     */
    protected long lastNotifyTime = 0;
    private int notificationId = 0;

    // command key
    String responseKey = "";
    private String disconnectCommand;
    String statusCommand;

    String deviceAddress = "";

    // device data
    protected String prefsName = "";
    String deviceId;
    protected String displayName = "";
    protected String pairingKey = "";

    /**
     * Set by connect() while a connect is scheduled; further connect() calls are ignored until
     * ConnectTask, resetConnectFlow or a failed precondition in connect() clears it.
     */
    boolean connectFlowProgressing = false;
    boolean disconnecting = false;

    /**
     * True from onConnected until the first firmware-version frame is handled or its 5-second
     * window has run out.
     */
    protected boolean waitingFirmwareResponse = false;

    public enum ConnectionState {
        Connected, Disconnected, Get_Service
    }

    protected ConnectionState connectionState = ConnectionState.Disconnected;
    /**
     * Index into RunUtils.BIT_PATTERNS placed in the low part of each frame header; advanced on
     * each acknowledgement and wrapped to 0 after RunUtils.BIT_PATTERN_MAX_INDEX.
     */
    private int sequenceIndex = 0;
    /**
     * Payload offset of the frame in flight for the head request: 0 for the first frame, then 14,
     * 33, 52 and so on.
     */
    int frameOffset = 0;

    /**
     * While true, starting or continuing a request drops the whole queue instead of sending;
     * updateNotification clears it when the state becomes Connected.
     */
    boolean incomingBusy = false;
    /**
     * FIFO of outgoing requests; only the head is being sent, and it is removed once all its
     * frames are acknowledged or after five timeouts in a row.
     */
    ArrayList<ByteContent> pendingRequests = new ArrayList<>();
    /**
     * Time the last frame was sent; enqueueRequest treats a non-empty queue idle for over 5
     * seconds as stalled and drops it.
     */
    private long lastIncomingTime = 0;

    /**
     * Only stores settings; no Bluetooth work happens until a context is set and init() runs.
     */
    public BleConnectionManager(String prefsName,
                                String notifyUuid,
                                String serviceUuid, String writeUuid, String readUuid,
                                String pairingKey,
                                String disconnectCommand, String responseKey, String statusCommand,
                                String deviceId,
                                int notificationId,
                                String displayName) {
        this.prefsName = prefsName;
        this.notifyUuid = UUID.fromString(notifyUuid);
        this.serviceUuid = serviceUuid;
        this.writeUuid = writeUuid;
        this.readUuid = readUuid;
        this.pairingKey = pairingKey;
        this.disconnectCommand = disconnectCommand;
        this.responseKey = responseKey;
        this.statusCommand = statusCommand;

        this.deviceId = deviceId;
        this.notificationId = notificationId;
        this.displayName = displayName;
    }

    /**
     * Power-cycles the adapter: if on, it is disabled and enableRunnable turns it back on after 3
     * seconds and scans 5 seconds later; if off, it is enabled and a scan starts after 5 seconds.
     */
    public void toggleBluetooth() {
        if(bluetoothAdapter == null) {
            init();
            log("SelfRestartProcress(), Init()");
        }

        if(bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
            handler.postDelayed(enableRunnable, 3000);
        }
        else {
            bluetoothAdapter.enable();
            handler.postDelayed(startScanRunnable, 5000);
        }
    }

    /**
     * Derived from which contexts are set: both gives Both, only the service context gives
     * Service, only the app context gives App, neither gives None.
     */
    public RunUtils.SyncMode getConnectionMode() {
        RunUtils.SyncMode mode = RunUtils.SyncMode.None;
        if (serviceContext != null) {
            if (appContext != null) {
                mode = RunUtils.SyncMode.Both;
            }
            else {
                mode = RunUtils.SyncMode.Service;
            }
        }
        else {
            if (appContext != null) {
                mode = RunUtils.SyncMode.App;
            }
        }
        return mode;
    }

    /**
     * Needs a context set beforehand; without one the adapter and the handlers stay null, though
     * the IncomingEvent worker thread still starts. Any exception is printed and swallowed.
     */
    public void init() {
        try {
            log("Init()");
            connected = false;

            if(getContext() != null) {
                BluetoothManager bluetoothManager = (BluetoothManager)getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();

                // Connect, adapter-enable and scan runnables are posted to the main looper through
                // these handlers.
                connectHandler = new Handler(getContext().getMainLooper());
                handler = new Handler(getContext().getMainLooper());
                rssiHandler = new Handler();
            }

            gatt = null;

            // Each init() starts a fresh worker thread for frame timeouts; uninit() quits it.
            handlerThread = new HandlerThread("IncomingEvent", Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            incomingHandler = new Handler(handlerThread.getLooper());
            resetConnectFlow();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Order matters: the adapter is cleared before disconnect2(), so closeGatt skips the cache
     * refresh, and the later setDeviceAddress("") leaves bluetoothDevice null and removes the
     * notification.
     */
    public void uninit() {
        log("Uninit()");

        bluetoothAdapter = null;
        bluetoothDevice = null;

        disconnect2();

        setDeviceAddress("");
        connected = false;
        connectHandler = null;
        handler = null;
        rssiHandler = null;

        if(notificationManager != null) {
            try {
                notificationManager.cancel(notificationId);
            } catch (Exception ex) {
                log(ex.toString());
            }
        }

        if(handlerThread != null) {
            handlerThread.quit();
        }
        handlerThread = null;
        incomingHandler = null;
    }

    /**
     * Removes queued connect, adapter-enable, scan and RSSI callbacks; the frame timeout on
     * incomingHandler is not touched here.
     */
    public void cancelCallbacks() {
        if(connectHandler != null) {
            connectHandler.removeCallbacks(connectRunnable);
        }

        if(handler != null) {
            handler.removeCallbacks(enableRunnable);
            handler.removeCallbacks(startScanRunnable);
            handler.removeCallbacks(stopScanRunnable);
        }

        if(rssiHandler != null) {
            rssiHandler.removeCallbacks(rssiRunnable);
        }
    }

    /**
     * The service context wins over the app context; null when neither is set, which makes
     * connect() and updateNotification do nothing.
     */
    public Context getContext() {
        if(serviceContext != null)
            return serviceContext;
        else if (appContext != null)
            return appContext;
        return null;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    public void setServiceContext(Context serviceContext) {
        this.serviceContext = serviceContext;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    /**
     * bluetoothDevice is resolved only when the adapter exists and the string is a valid MAC
     * address; an empty or invalid address leaves it null, so connect() then does nothing. Any
     * open link is closed, the notification removed and the connect guard released so a new
     * connect can start.
     */
    public void setDeviceAddress(String address) {
        deviceAddress = address;

        // Get BluetoothDevice
        if(bluetoothAdapter != null && BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
            log("The mac address " + deviceAddress + " is valid");
        }
        else {
            bluetoothDevice = null;
            log("The mac address " + deviceAddress + " is invalid");
        }

        closeGatt();

        if(notificationManager != null) {
            try {
                notificationManager.cancel(notificationId);
            } catch (Exception ex) {
                log(ex.toString());
            }
        }

        resetConnectFlow();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The watch this link is for: the device it holds, else (once a disconnect let it go, as a
     * search screen does) the stored watch of its product line, so a newly paired one is connected.
     */
    public BluetoothDevice getDevice() {
        // Uses the default adapter rather than the field, so a stored device can be found even
        // before init().
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothDevice == null && adapter != null && RunUtils.deviceManager != null) {
            for (DeviceInfo info : RunUtils.deviceManager.getDeviceInfos()) {
                // The first stored entry whose product line equals prefsName and whose address is
                // valid is returned.
                if (info.getProductLine().equals(prefsName) && BluetoothAdapter.checkBluetoothAddress(info.getMacAddress()))
                    return adapter.getRemoteDevice(info.getMacAddress());
            }
        }
        return bluetoothDevice;
    }

    public void setAutoConnect(boolean autoConnect) {
        BleConnectionManager.autoConnect = autoConnect;
    }

    /**
     * Passes the static autoConnect as it stands, so connect() writes back the same value.
     */
    public void reconnect() {
        connect(true, autoConnect);
    }

    /**
     * Ignored before init() or after uninit(), when the adapter or handler is null.
     */
    public void startScan() {
        if (bluetoothAdapter != null && handler != null) {
            startScanRunnable.run();
        }
    }

    public void stopScan() {
        if (bluetoothAdapter != null && handler != null) {
            // The posted stop is removed first so it cannot fire a second stop and connect later.
            handler.removeCallbacks(stopScanRunnable);
            stopScanRunnable.run();
        }
    }

    public void resetConnectFlow() {
        connectFlowProgressing = false;
    }

    /**
     * Guarded by connectFlowProgressing so overlapping calls do not stack connect tasks; it closes
     * any existing link, shows the Disconnected state and schedules ConnectTask. Without a
     * resolved bluetoothDevice and a context the guard is released at once.
     */
    public void connect(boolean disconnect, boolean autoConnect) {
        if (!connectFlowProgressing) {
            connectFlowProgressing = true;

            cancelCallbacks();
            closeGatt();

            connectionState = ConnectionState.Disconnected;
            updateNotification();

            if (bluetoothDevice != null && getContext() != null) {
                // Stored before scheduleConnect, which reads it to pick the delay.
                BleConnectionManager.autoConnect = autoConnect;
                scheduleConnect();
            }
            else {
                connectFlowProgressing = false;
            }
        }
        else {
            log("isConnectFlowProgressing == true");
        }
    }

    /**
     * Picks the delay: 5 s for a polling connect; otherwise 60 s while the device has been up
     * under 120 s, 20 s if RunUtils.lastSyncTime is set and under a minute old, else 0. Example:
     * uptime 300000 ms and a sync 30 s ago gives 20000.
     */
    private void scheduleConnect() {
        int delayTime = 0;

        // background polling, try to connect after 5 seconds
        if (autoConnect) {
            delayTime = 5000;
        }
        else {
            // Within the first 120 seconds after boot, wait 60 seconds
            if (SystemClock.elapsedRealtime() < 120000) {
                delayTime = 60000;
            }
            else {
                if (RunUtils.lastSyncTime != -1 && System.currentTimeMillis() - RunUtils.lastSyncTime < 60 * 1000) {
                    delayTime = 20000;
                }
                else {
                    delayTime = 0;
                }
            }
        }

        log("iDelayTime:" + String.valueOf(delayTime));
        // Recreated here if uninit() cleared it.
        if (connectHandler == null) {
            connectHandler = new Handler(getContext().getMainLooper());
        }
        connectHandler.postDelayed(connectRunnable, delayTime);
    }

    /**
     * Posted by scheduleConnect on connectHandler; it releases the connect guard and clears the
     * static autoConnect.
     */
    Runnable connectRunnable = new ConnectTask(this);

    /**
     * Calls a no-argument refresh method looked up by reflection on the GATT object, only when the
     * adapter is present and enabled; any failure, including the method being absent, is ignored.
     */
    private void refreshGattCache(BluetoothGatt gatt) {

        // Refresh device cache, need to reconnect to refresh
        if(bluetoothAdapter != null && bluetoothAdapter.isEnabled() && gatt != null) {
            try
            {
                Method localMethod = gatt.getClass().getMethod("refresh");
                if(localMethod != null)
                {
                    ((Boolean) localMethod.invoke(gatt)).booleanValue();
                }
            }
            catch (Exception localException)
            {
            }
        }
    }

    /**
     * Disconnect, cache refresh, then close; gatt is nulled in finally, so even a throwing close
     * leaves no stale handle behind.
     */
    private void closeGatt() {
        if (gatt != null) {
            try {
                gatt.disconnect();
                refreshGattCache(gatt);
                gatt.close();
            } catch (Exception localException) {
                log("close ignoring: " + localException);
            } finally {
                gatt = null;
            }
        }
    }

    /**
     * Tears the link down in place: cancels callbacks, closes GATT and forgets both
     * characteristics. If it was connected, pairingKey is broadcast through onResponse with no
     * data before connected drops to false; disconnecting is true only for the duration of this
     * call.
     */
    public void disconnect2() {
        log("disconnect()");

        disconnecting = true;

        cancelCallbacks();
        closeGatt();

        writeCharacteristic = null;
        readCharacteristic = null;

        if (isConnected()) {
            onResponse(pairingKey, null);
        }

        connected = false;
        resetConnectFlow();

        // Mandatory garbage collection...
        System.gc();

        connectionState = ConnectionState.Disconnected;
        updateNotification();

        disconnecting = false;
    }

    public void writeData(byte[] buffer) {
        writeCharacteristic(buffer);
    }

    // BLE communication data-begin
    int retryCount = 0;
    /**
     * Cap on repeated service discovery in onServicesDiscovered2; retryCount goes back to 0 in
     * onConnected.
     */
    private final int maxRetries = 10;
    boolean gattConnecting = false;

    final BluetoothGattCallback gattCallback = new GattEventForwarder(this);

    /**
     * Reads this.gatt rather than the parameter. Characteristics are cleared first because
     * findCharacteristics returns as soon as the other one is non-null, so ones left from an
     * earlier link would end the search early.
     */
    protected void onServicesDiscovered2(BluetoothGatt gatt, int status) {
        writeCharacteristic = null;
        readCharacteristic = null;

        boolean isSuccess = false;
        if (!findCharacteristics(this.gatt.getServices())) {
        }
        else {
            log("getServices() success, status connected");


            if((writeCharacteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                // Success here means the descriptor write was started; the connection is finished
                // later in onDescriptorWrite.
                isSuccess = enableNotification(writeCharacteristic, true);
            }
        }

        if(!isSuccess) {
            // Discovery is retried up to maxRetries (10) times, only while the state is still
            // Get_Service and a link exists; after that, or in any other state, the attempt fails.
            if ((connectionState == ConnectionState.Get_Service) && this.gatt != null && retryCount < maxRetries) {
                retryCount++;
                this.gatt.discoverServices();
                log("onServicesDiscovered(), isSuccess = false, discoverServices again, retry count = " + retryCount);
            }
            else {
                onServicesFailed();
            }
        }
    }

    /**
     * Reports disconnectCommand with no data, then schedules a fresh non-polling connect whose
     * delay scheduleConnect chooses.
     */
    protected void onServicesFailed() {
        log("getServices() failed");
        connected = false;
        connectionState = ConnectionState.Disconnected;
        updateNotification();
        onResponse(disconnectCommand, null);
        connect(false, false);
    }

    /**
     * Matches by substring of the UUID strings, so a configured id may be any part of the UUID.
     * Stops at the first pair found; a UUID containing both the write and read ids counts as
     * write. Returns false if either one is missing.
     */
    protected boolean findCharacteristics(List<BluetoothGattService> gattServices) {
        for (BluetoothGattService gattService : gattServices) {
            String service = gattService.getUuid().toString();

            if (service.contains(serviceUuid)) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    String characteristic = gattCharacteristic.getUuid().toString();
                    if (characteristic.contains(writeUuid)) {
                        writeCharacteristic = gattCharacteristic;
                        if (readCharacteristic != null) return true;
                    }
                    else
                    if (characteristic.contains(readUuid)) {
                        readCharacteristic = gattCharacteristic;
                        if (writeCharacteristic != null) return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Sets the local notification flag for any characteristic, but writes the configuration
     * descriptor only when the characteristic's UUID equals notifyUuid; otherwise it returns
     * false, which onServicesDiscovered2 treats as failure.
     */
    protected boolean enableNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        boolean status = false;
        gatt.setCharacteristicNotification(characteristic, enable);

        if (notifyUuid.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(descriptorUuid));
            descriptor.setValue((enable == true) ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            status = gatt.writeDescriptor(descriptor); //descriptor write operation successfully started?
        }

        return status;
    }

    /**
     * Completion of the notification descriptor write is what finishes the connect sequence.
     */
    protected void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        onConnected();
    }

    protected boolean shouldRetry() {
        return false;
    }

    /**
     * Resets the discovery retry counter, shows the Connected state (which also clears
     * incomingBusy) and starts a battery read. After a polling connect lastNotifyTime is 0, so now
     * - 0 > 5000 and the first firmware frame finds its window closed; otherwise the window runs 5
     * s from now.
     */
    protected void onConnected() {
        retryCount = 0;
        connected = true;
        connectionState = ConnectionState.Connected;
        updateNotification();
        lastNotifyTime = autoConnect ? 0 : System.currentTimeMillis();
        waitingFirmwareResponse = true;
        readBattery();
    }

    /**
     * Every notification arrives here under a key, and disconnect2 and onServicesFailed call it
     * with no characteristic. Only responseKey with data is parsed; the raw buffer, null for those
     * internal calls, is broadcast unless a firmware reply was consumed.
     */
    protected void onResponse(String key, BluetoothGattCharacteristic characteristic) {
        log("onResp() " + key);
        byte[] buffer = (characteristic != null ? characteristic.getValue() : null);
        boolean needBroadcast = true;

        if (key.equals(responseKey) && characteristic != null) {
            StringBuilder data = new StringBuilder(buffer.length);
            for (byte byteChar : buffer) {
                data.append(String.format("%02X ", byteChar));
            }

            // The frame type is the first two characters of the first byte's
            // RunUtils.formatBinary8 form, the same field buildHeader writes; only "00", an
            // unsplit frame, is parsed further.
            String frame = RunUtils.formatBinary8(String.format("%02X", buffer[0]));
            frame = frame.substring(0, 2);

            StringBuilder dataBits2 = new StringBuilder();
            if (frame.equals("00")) {
                for (int i=1; i<buffer.length; i++) {
                    dataBits2.append(String.format("%02X ", buffer[i]));
                }

                // The remaining bytes are hex-joined and rebuilt through BigInteger, which drops
                // leading zero bytes, so myarr[0] is the first nonzero payload byte; its value
                // selects the case below.
                BigInteger bi = new BigInteger(dataBits2.toString().replace(" ", ""), 16);
                byte[] myarr = bi.toByteArray();

                int frame2 = (int)myarr[0];
                switch (frame2) {
                    case firstFrameOpcode:

                        // The firmware version response is only expected within 5 seconds after connecting
                        if (System.currentTimeMillis() - lastNotifyTime > 5000) waitingFirmwareResponse = false;

                        // On connect, firmware version needs to obtain from device
                        if (waitingFirmwareResponse) {
                            waitingFirmwareResponse = false;

                            // Expected layout: myarr[2] == 1, myarr[3] = name length N with 0 <= N
                            // <= length - 4, name in myarr[4..4+N). Example: [0x0E, x, 0x01, 0x03,
                            // 'a', 'b', 'c'] has length 7 and N = 3 <= 3, giving firmware "abc".
                            if (myarr.length > 3 && myarr[2] == 1 && myarr[3] >= 0 && myarr[3] <= myarr.length - 4) {
                                HealthDataDao dao = new HealthDataDao(getContext());

                                dao.open();
                                if (dao != null) {
                                    byte[] nameByte = new byte[myarr[3]];
                                    for (int i = 0; i < nameByte.length; i++) {
                                        nameByte[i] = myarr[i + 3 + 1];	// i + numOfTotalFrameBytesProcessed + 1
                                    }

                                    String firmwareVersion = "";
                                    try {
                                        firmwareVersion = new String(nameByte, "UTF-8");

                                        // Keep the first record with the same product line, delete the others
                                        DeviceInfo info2 = null;
                                        for (DeviceInfo info: dao.getDeviceInfos()) {
                                            if (info.getProductLine().equals(prefsName)) {
                                                if (info2 == null) {
                                                    info2 = info;
                                                }
                                                else {
                                                    dao.deleteDeviceInfo(info.getMacAddress());
                                                }
                                            }
                                        }

                                        // The kept record's JSON details gain a firmwareVersion
                                        // field; JSON and encoding errors are swallowed by the
                                        // catch below.
                                        if (info2 != null) {
                                            JSONObject json = new JSONObject(info2.getDetails());
                                            json.put("firmwareVersion", firmwareVersion);
                                            info2.setDetails(json.toString());
                                            dao.saveDeviceInfo(info2, info2.getMacAddress());
                                        }
                                    }
                                    catch(Exception ex4){
                                    }

                                    dao.close2();
                                }

                                // A successful firmware version response is not broadcast
                                needBroadcast = false;
                            }

                            // Runs once per firmware reply while waiting, even when the layout
                            // check above failed.
                            syncTimeToDevice2();
                        }
                        break;

                    // Acknowledgement of the frame in flight: the timeout stops and sending moves
                    // on. For a 40-byte request the frames carry bytes 0-13, 14-32 and 33-39; the
                    // third acknowledgement makes the offset 52 >= 40, removes the request and
                    // starts the next one if any.
                    case 0x51:
                        timeoutCount = 0;
                        incomingHandler.removeCallbacks(incomingTimeoutRunnable);

                        if(pendingRequests.size() != 0) {
                            frameOffset = (frameOffset == 0) ? 14 : frameOffset + 19;
                            sequenceIndex = sequenceIndex >= RunUtils.BIT_PATTERN_MAX_INDEX ? 0 : sequenceIndex + 1;

                            if(frameOffset < pendingRequests.get(0).getLength()) {
                                incomingIndicationAck();
                            }
                            else {
                                if(pendingRequests.size() != 0) {
                                    pendingRequests.remove(0);
                                    if (pendingRequests.size() != 0) {
                                        startIncomingIndication();
                                    }
                                }
                            }
                        }
                        else {
                            // An acknowledgement with nothing pending just empties the queue.
                            clearPending();
                        }
                        break;
                }
            }
        }

        if (needBroadcast) {
            BleBroadcasts.broadcastRawData(getContext(), key, buffer);
        }
    }

    /**
     * Sends a single unsplit frame, whose header byte 0x00 carries frame type "00".
     */
    final void getDeviceFirmwareVersion2() {
        log("getDeviceFirmwareVersion()");
        byte[] data = new byte[]{0x00, 0x0D, frameTypeZero, 0x01};
        writeData(data);
    }

    /**
     * Sends seconds since the epoch, plus the DST saving when the default zone is in daylight
     * time, cast to int and written little-endian after three prefix bytes. Example: 0x12345678
     * seconds goes out as 78 56 34 12.
     */
    private void syncTimeToDevice2() {
        log("syncTimeToDevice()");

        Date date = new Date();
        int day = 0;

        if (TimeZone.getDefault().inDaylightTime(date)) {
            day = TimeZone.getDefault().getDSTSavings();
        }

        //TimeInMillis  = current time in millisecond, inclusive daylight saving
        long TimeInMillis  = date.getTime() + day;
        //time_Seconds  = time in seconds
        int time_Seconds  = (int) (TimeInMillis / 1000);

        byte[] data = new byte[]{0x00, 0x09, frameTypeZero, (byte) time_Seconds, (byte) (time_Seconds >> 8), (byte) (time_Seconds >> 16), (byte) (time_Seconds >> 24)};
        writeData(data);
    }

    /**
     * Requests an RSSI read when linked, and in every case posts rssiRunnable after timeoutMs; the
     * runnable fires once and does not repost itself.
     */
    public void readRssi() {
        if(gatt != null)
            gatt.readRemoteRssi();

        rssiHandler.postDelayed(rssiRunnable, timeoutMs);
    }

    Runnable rssiRunnable = new DeviceNotifyRunnable(this);

    /**
     * Does nothing before the write characteristic is found; setValue must succeed before the GATT
     * write is started.
     */
    protected void writeCharacteristic(byte[] buffer) {
        if(writeCharacteristic != null) {
            boolean status = writeCharacteristic.setValue(buffer);
            if (status) {
                status = (gatt != null ? gatt.writeCharacteristic(writeCharacteristic) : false);
            }

            log("writeCharacteristic " + (status ? "" : ""));
        }
    }

    /* Read Battery function section-begin */
    public void readBattery(){
        log("ReadBatteryData");
        boolean success = false;
        // Only once findCharacteristics has found it; otherwise nothing is read.
        if (readCharacteristic != null) {
            success = gatt.readCharacteristic(readCharacteristic);
        }
        log("readCharacteristic " + (success ? "" : ""));
    }
    /* Read Battery function section-end */

    protected void log(String text) {
    }

    /**
     * Posts a status notification only when a device is resolved; switching to Connected also
     * clears incomingBusy. Disconnected notifications can be swiped away, the others are ongoing.
     * When connected the old one is cancelled and reposted at minimum priority. Whatever happened
     * above, it is removed if the adapter is missing or off.
     */
    protected void updateNotification() {
        if (getContext() == null) return;

        if(notificationManager == null) {
            notificationManager = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if(bluetoothDevice != null) {
            Notification.Builder builder = new Notification.Builder(getContext());
            builder.setSmallIcon(isConnected() ? R.drawable.notification_icon_on : R.drawable.notification_icon_off);
            builder.setContentTitle(getContext().getString(R.string.run_app_name));

            String connectedText = new StringBuilder(String.valueOf(displayName)).append(" ").toString();
            switch (connectionState) {
                case Connected:
                    connectedText += getContext().getString(R.string.STRING_M3_NOTIFICATION_X_PRO_CONNECTED);
                    setIncomingBusy(false);
                    break;
                case Disconnected:
                    connectedText += getContext().getString(R.string.STRING_M3_NOTIFICATION_X_PRO_DISCONNECTED);
                    break;
                case Get_Service:
                    connectedText += getContext().getString(R.string.STRING_M3_NOTIFICATION_X_PRO_GET_SERVICE);
                    break;
                default:
                    break;
            }
            builder.setContentText(connectedText);

            if (connectionState == ConnectionState.Disconnected) {
                builder.setAutoCancel(true);		// Dismissed when clicked
                builder.setOngoing(false);			// Can be cleared
            }
            else {
                builder.setAutoCancel(false);
                builder.setOngoing(true);			// Cannot be cleared
            }

            // Tapping the notification opens the launcher activity of the app's package.
            Intent notificationIntent = new Intent(getContext().getPackageManager().getLaunchIntentForPackage("com.melridor.run.second"));

            PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0, notificationIntent, 0);

            builder.setContentIntent(contentIntent);

            Notification notification = builder.build();

            if(isConnected()) {
                try {
                    notificationManager.cancel(notificationId);
                } catch (Exception ex) {
                    log(ex.toString());
                }

                notification.priority = Notification.PRIORITY_MIN;
            }
            else {
                notification.priority = Notification.PRIORITY_DEFAULT;
            }

            notificationManager.notify(notificationId, notification);
        }

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            try {
                notificationManager.cancel(notificationId);
            } catch (Exception ex) {
                log(ex.toString());
            }
        }
    }

    /**
     * Not connected: the queue is dropped and this request discarded. Connected with an empty
     * queue: it is added and sent at once. Non-empty queue: appended to wait, unless nothing was
     * sent for over 5 s, in which case the old queue is dropped and this one starts.
     */
    public void enqueueRequest(ByteContent content) {
        boolean busy = false;
        timeoutCount = 0;

        if(!isConnected()) {
            clearPending();
        }
        else {
            if(pendingRequests.size() != 0) {
                if(System.currentTimeMillis() - lastIncomingTime > 5000) {
                    clearPending();
                }
                else {
                    busy = true;
                }
            }

            if(!busy) {
                pendingRequests.add(content);
                startIncomingIndication();
            }
            else {
                pendingRequests.add(content);
            }
        }
    }

    public void clearPending() {
        if(pendingRequests.size() != 0) {
            pendingRequests.removeAll(pendingRequests);
            pendingRequests.clear();
        }
    }

    private boolean isIncomingBusy() {
        return incomingBusy;
    }

    public void setIncomingBusy(boolean incomingBusy) {
        this.incomingBusy = incomingBusy;
    }

    /**
     * Low 16 bits, little-endian; 300 gives {0x2C, 0x01}, and any higher bits are lost.
     */
    public byte[] toBytes(int i)
    {
        byte[] result = new byte[2];
        result[0] = (byte) (i & 0xFF);
        result[1] = (byte) ((i >> 8) & 0xFF);
        return result;
    }

    int timeoutCount = 0;

    /**
     * Resends or drops the frame in flight when no acknowledgement arrives within timeoutMs.
     */
    private Runnable incomingTimeoutRunnable = new IncomingTimeoutRunnable(this);

    /**
     * Sends the first frame of the head request and arms the timeout. Layout: header, 0x50, 0x00,
     * status, total length little-endian, then up to 14 payload bytes; shorter payloads leave zero
     * padding in the 20-byte array. A busy flag or an empty queue drops every pending request
     * instead.
     */
    final void startIncomingIndication() {
        log("incomingEventIndicationStart");

        // Falls back to the main looper when init() has not created the worker handler.
        if(incomingHandler == null) {
            incomingHandler = new Handler(getContext().getMainLooper());
        }
        incomingHandler.removeCallbacks(incomingTimeoutRunnable);
        lastIncomingTime = System.currentTimeMillis();

        // Every start sends from the beginning of the request, including resends after a timeout.
        frameOffset = 0;

        if(pendingRequests.size() != 0) {
            if(!isIncomingBusy()) {
                ByteContent content = pendingRequests.get(0);

                byte[] data = new byte[20];
                data[0] = buildHeader(content.getData());
                data[1] = 0x50;     /* Command:0x50 */
                data[2] = 0x00;     /* Main Feature:0x00 */
                data[3] = (byte) content.getStatus();

                /* Total Length */
                byte[] totalLength = toBytes(content.getLength());
                data[4] = totalLength[0];
                data[5] = totalLength[1];

                for (int i = 6; i < maxPacketSize; i++) {
                    int length = frameOffset + i - headerSize;
                    if (length >= content.getLength()) break;
                    data[i] = content.getData()[length];
                }

                writeData(data);
                incomingHandler.postDelayed(incomingTimeoutRunnable, timeoutMs);
            }
            else {
                clearPending();
            }
        }
        else {
            clearPending();
        }
    }

    /**
     * Sends the continuation frame at frameOffset: one header byte then up to 19 payload bytes,
     * e.g. offset 14 sends bytes 14-32. The same busy and empty-queue rules as
     * startIncomingIndication apply.
     */
    final void incomingIndicationAck() {
        log("incomingEventIndicationAck");

        incomingHandler.removeCallbacks(incomingTimeoutRunnable);
        lastIncomingTime = System.currentTimeMillis();

        if(pendingRequests.size() != 0) {
            if(!isIncomingBusy()) {
                ByteContent content = pendingRequests.get(0);

                byte[] data = new byte[20];
                data[0] = buildHeader(content.getData());

                for (int i = 1; i < maxPacketSize; i++) {
                    int length = frameOffset + i - 1;	// Frame type (1 byte)
                    if (length >= content.getLength()) break;
                    data[i] = content.getData()[length];
                }

                writeData(data);
                incomingHandler.postDelayed(incomingTimeoutRunnable, timeoutMs);
            }
            else {
                clearPending();
            }
        }
        else {
            clearPending();
        }
    }

    /**
     * The first two characters are the frame type: 00 for payloads of 14 bytes or less, else 01
     * for the first frame, 11 while more than 19 bytes remain, 10 for the last. A 0 and the
     * current sequence pattern follow. A 40-byte request gives 01, 11 (26 left), then 10 (7 left).
     */
    private byte buildHeader(byte[] data) {
        String frameType, bits;
        if(data.length > 14) {
            if (frameOffset == 0) {
                frameType = "01";
            } else {
                frameType = ((data.length - frameOffset) > 19 ? "11" : "10");
            }
        }
        else {
            frameType = "00";
        }

        bits = frameType + "0" + RunUtils.BIT_PATTERNS[sequenceIndex];
        return RunUtils.binaryToByte(bits);
    }

    private Runnable enableRunnable = new EnableAdapterRunnable(this);

    /**
     * Started by startScan or after an adapter enable; it schedules stopScanRunnable, which then
     * calls connect.
     */
    Runnable startScanRunnable = new StartScanRunnable(this);

    Runnable stopScanRunnable = new StopScanRunnable(this);

    BluetoothAdapter.LeScanCallback leScanCallback = new ScanCallback(this);
}
