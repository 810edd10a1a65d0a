/*
 * Engineer-mode screen that downloads activity files from the watch over BLE, writes each one as a
 * .FIT file and logs every step with a timestamp. Start either resets the connected device through
 * startSyncFlow or runs a 5-second BLE scan handled by scanTimeoutRunnable. Device broadcasts
 * reach statusReceiver, and syncStep records the current phase. For each entry, getActivityFile
 * reads the file size and getActivityBlock requests blocks of at most 4864 bytes cut into 19-byte
 * packets. getActivityBlockPacket asks for the lowest missing packet, and saveBlockToFile joins
 * the blocks into a file and moves on to the next entry. These steps share the index, block and
 * packet fields.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.melridor.run.second.R;
import com.melridor.run.second.ble.command.BleCommands;
import com.melridor.run.second.ble.gatt.Watch790Config;
import com.melridor.run.second.util.RunUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import tw.com.velrenia.io.GetFreeSpace;

public class Device790DetailActivityEngineerMode extends Activity {

    /**
     * Phase of the download; onStartSyncClicked, startSyncFlow, getActivityBlock and
     * getActivityBlockPacket each set it.
     */
    public enum SyncStep {Initial, ConnectionDevice, GetTotalActivityRecords, GetActivityBlock, GetActivityBlockPacket, GetDeviceFirmwareVersion}

    private TextView mLogArea = null;
    /**
     * Display text with the newest line first; mLogText below holds every line oldest-first and is
     * what gets saved.
     */
    private String mLogDispText = "";
    private String mLogText = "";
    SyncStep syncStep = SyncStep.Initial;

    BluetoothAdapter mBluetoothAdapter;    
	BluetoothAdapter.LeScanCallback scanCallback;	
	Handler scanHandler;
	Runnable scanTimeoutRunnable;

	/**
	 * Each entry holds a file id in bytes 0–1, a little-endian size in bytes 2–5 and name bytes in
	 * 6–13, as read by the methods below.
	 */
	ArrayList<byte[]> activityEntries = new ArrayList<byte[]>();

    int currentActivityIndex = 0;  // == 0 ~ activityEntries.size - 1

    int currentBlockIndex = 0;  // index of the current 4864-byte block
    int blockPacketCount = 0; // packet count of the current block, 19 bytes each
    int lastPacketSize = 0;   // size of the last packet in the current block

    int activitySize = 0;

    private String storagePath = null;
    private String fileName = null;
    
    /**
     * One packet list per block, kept in block order; saveBlockToFile writes them in that order.
     */
    ArrayList<ArrayList<byte[]>> blockData = new ArrayList<ArrayList<byte[]>>();
    ArrayList<byte[]> packetList = new ArrayList<byte[]>();
    /**
     * One flag per packet of the current block; getActivityBlockPacket requests the lowest index
     * still false.
     */
    boolean[] packetReceived = null;

    private BroadcastReceiver statusReceiver;

    int packetCounter = 0;
    Handler packetHandler;
    Runnable nextActivityRunnable;
    int receivedPackets = 0;
    boolean waitingForPacket = false;

    Handler timeoutHandler;
    Runnable timeoutRunnable;
    
	/**
	 * Only these five watch broadcasts reach statusReceiver.
	 */
	private static IntentFilter buildStatusFilter() {		
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_DISCONNECT_790");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_790");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_790");
        intentFilter.addAction("ACTION_BATTERY_DATA_790");
        intentFilter.addAction("ACTION_GET_RSSI_790");
		return intentFilter;
	}
	
    /**
     * Handlers and runnables are created here, tied to this activity, so they exist before
     * onCreate registers the receiver.
     */
    public Device790DetailActivityEngineerMode() {
    	statusReceiver = new Device790DataReceiver(this);

    	scanCallback = new LeScanCallbackStub(this);
		scanHandler = new Handler();
    	scanTimeoutRunnable = new ScanStopConnectRunnable(this);

		timeoutHandler = new Handler();
        timeoutRunnable = new Device790BlockPacketTimeoutTask(this);

        packetHandler = new Handler();
    	nextActivityRunnable = new Device790BlockTimeoutTask(this);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_device_790_detail_engineer_mode);

        mLogArea = (TextView) findViewById(R.id.tv_790_engineer_mode_log);
        mLogDispText = "";
        mLogText = "";
        appendLog(true, "onCreate, 790 Device status " + (Watch790Config.DEVICE_CONFIG.isConnected() ? "Connected" : "Disconnected") + " [version 2016/10/20 15:30]");

        // The context is set before connect so the connection can use it.
        Watch790Config.DEVICE_CONFIG.setAppContext(this);

        // Connects only when no GATT object exists yet, so a link that is already open is reused.
        if(Watch790Config.DEVICE_CONFIG.gatt == null)
            Watch790Config.DEVICE_CONFIG.connect(true, true);

		// Unregistering first avoids a double registration; the exception for an unregistered
		// receiver is ignored.
		unregisterStatusReceiver();
		registerReceiver(statusReceiver, buildStatusFilter());
    }

	@Override
	protected void onDestroy() {
		unregisterStatusReceiver();
		super.onDestroy();		
	}
	
	private void unregisterStatusReceiver() {
		try {
			unregisterReceiver(statusReceiver);
		} catch (IllegalArgumentException ignored) {
		}
	}

	public void onStartSyncClicked(View v) {
		if(Watch790Config.DEVICE_CONFIG.isConnected())
			startSyncFlow();
		else {
			syncStep = SyncStep.ConnectionDevice;

            // The adapter is fetched only once and reused by later scans.
            if(mBluetoothAdapter == null) { 
                final BluetoothManager bluetoothManager =
                        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = bluetoothManager.getAdapter();        	
            }
        	 
            // The scan runs for 5000 ms before scanTimeoutRunnable is run.
            mBluetoothAdapter.startLeScan(scanCallback);				
            scanHandler.postDelayed(scanTimeoutRunnable, 5000);
            appendLog(true, "Do BLE scan first");
		}
	}
	
    public void onClearLogClicked(View v) {
        if (mLogArea != null) {
            mLogArea.setText("");
        }
        mLogDispText = "";
        mLogText = "";
    }

    public void onSaveLogClicked(View v) {
        // The saved file is named by the current time, for example 20240105093012, and both log
        // buffers are emptied afterwards.
        String fileTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        RunUtils.writeLogFile(this, fileTime, mLogText);
        onClearLogClicked(null);
    }
    	
	final void appendLog(boolean display, String msg) {
		// Without the log view the message is dropped from both buffers, not only from the screen.
		if(mLogArea == null) {
            Toast.makeText(getApplicationContext(), "mLogArea == null", Toast.LENGTH_SHORT).show();
            return;
        }

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
		msg = sdf.format(new Date()) + " " + msg;
        // Displayed lines are put on top of the view; every line, shown or not, is added to the
        // end of mLogText.
        if (display) {
            mLogDispText = msg + "\n" + mLogDispText;
            mLogArea.setText(mLogDispText);
        }
        mLogText += "\n" + msg;
	}
	
    final void startSyncFlow() {
    	appendLog(true, "startSyncFlow");    	
    	syncStep = SyncStep.GetTotalActivityRecords;
    	// Starts with an empty entry list before sending the reset.
    	activityEntries = new ArrayList<byte[]>();
    	BleCommands.sendReset("GoWatch790");
    }

    final void getActivityFile() {
    	// send get block command
        appendLog(true, "===");
        appendLog(true, "getActivityFile, Activity Index:" + String.valueOf(currentActivityIndex));

        packetCounter = 0;
        currentBlockIndex = 0;
        blockData = new ArrayList<ArrayList<byte[]>>();
        // Bytes 2–5 of the entry form a little-endian size; bytes 00 30 00 00 give 12288.
        activitySize = ByteBuffer.wrap(new byte[]{
                activityEntries.get(currentActivityIndex)[2],
                activityEntries.get(currentActivityIndex)[3],
                activityEntries.get(currentActivityIndex)[4],
                activityEntries.get(currentActivityIndex)[5]}).order(ByteOrder.LITTLE_ENDIAN).getInt();
        getActivityBlock();
	}

    final void getActivityBlock() {
        appendLog(true, " - getActivityBlock, Block Index:" + String.valueOf(currentBlockIndex));
        syncStep = SyncStep.GetActivityBlock;

        // Every block is 4864 bytes except the last one. Packets are rounded up to whole 19-byte
        // units. With a size of 10000, block 0 has 4864 bytes in 256 packets, the last of 19
        // bytes. Block 2 has 272 bytes in 15 packets, the last of 6 bytes.
        int currBlockSize = 4864;
        if (activitySize - currentBlockIndex * 4864 < 4864) {
            currBlockSize = activitySize - currentBlockIndex * 4864;
        }
        blockPacketCount = (currBlockSize + 18) / 19;

        if (blockPacketCount != 1) {
            lastPacketSize = currBlockSize - (blockPacketCount - 1) * 19;
        } else {
            lastPacketSize = currBlockSize;
        }

        receivedPackets = 0;
        packetList = new ArrayList<byte[]>();
        // Each slot starts as a 1-byte placeholder marked not received.
        packetReceived = new boolean[blockPacketCount];

        for(int i=0; i< blockPacketCount; i++) {
            packetList.add(new byte[1]);
            packetReceived[i] = false;
        }

        // The file id is bytes 0–1 read little-endian with zero upper bytes, so it lies in
        // 0–65535; the block index is sent with it.
        BleCommands.sendConfig("GoWatch790",
                ByteBuffer.wrap(new byte[]{activityEntries.get(currentActivityIndex)[0], activityEntries.get(currentActivityIndex)[1], 0, 0}).order(ByteOrder.LITTLE_ENDIAN).getInt(),
                currentBlockIndex);
    }

    final void getActivityBlockPacket() {
        syncStep = SyncStep.GetActivityBlockPacket;
        waitingForPacket = false;

        // Stays -1 when every packet of the block has been received.
        int currentPacket = -1;
        for(int i=0; i< blockPacketCount; i++) {
            if(!packetReceived[i]) {
                currentPacket = i;
                break;
            }
        }

        appendLog(true, " -//- getActivityBlockPacket, packet number:" + String.valueOf(currentPacket));

        // A complete block hands control to nextActivityRunnable; otherwise only the first missing
        // packet is requested.
        if(currentPacket == -1) {
            packetHandler.post(nextActivityRunnable);
        } else
            BleCommands.sendConfigExtended("GoWatch790",
                    ByteBuffer.wrap(new byte[]{activityEntries.get(currentActivityIndex)[0], activityEntries.get(currentActivityIndex)[1], 0, 0}).order(ByteOrder.LITTLE_ENDIAN).getInt(),
                    currentBlockIndex, currentPacket);
    }

    final void saveBlockToFile() {
        appendLog(true, " - saveBlockToFile, Activity Index:" + String.valueOf(currentActivityIndex));

        // Bytes 6–13 of the entry are decoded as UTF-8 for the file name; if that fails, the entry
        // index is used.
        byte[] nameBytes = new byte[]{activityEntries.get(currentActivityIndex)[6], activityEntries.get(currentActivityIndex)[7], activityEntries.get(currentActivityIndex)[8], activityEntries.get(currentActivityIndex)[9], activityEntries.get(currentActivityIndex)[10], activityEntries.get(currentActivityIndex)[11], activityEntries.get(currentActivityIndex)[12], activityEntries.get(currentActivityIndex)[13]};
        try {
            fileName = new String(nameBytes, "UTF-8");
        } catch(Exception e) {
            fileName = String.valueOf(currentActivityIndex);
        }

        fileName = fileName + ".FIT";

        // The storage path is chosen once, sized for the first file's activitySize, and reused for
        // later files.
        if(storagePath == null)
        	storagePath = GetFreeSpace.getPath_with_EnoughSpace(activitySize, this);

        if (storagePath != null) {
            try {
                File folder = new File(storagePath + File.separator + "backup" + File.separator + "GoWatch790" + File.separator + "fromDevice");
                if (!folder.exists())
                    folder.mkdirs();

                File file = new File(storagePath + File.separator + "backup" + File.separator + "GoWatch790" + File.separator + "fromDevice" + File.separator + fileName);
                // A name whose resolved path does not sit directly in the folder, such as one
                // containing a separator, is replaced by the entry index plus ".FIT".
                if (!folder.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                    fileName = String.valueOf(currentActivityIndex) + ".FIT";
                    file = new File(folder, fileName);
                }
                // An existing file is deleted first, so the append-mode stream writes to an empty
                // file.
                if (file.exists())
                    file.delete();

                file.createNewFile();
                if (file.exists()) {
                    BufferedOutputStream buf = new BufferedOutputStream(new FileOutputStream(file, true));

                    byte[] tempData;
                    int size, len;
                    for (ArrayList<byte[]> aBlockData : blockData) {
                        size = aBlockData.size();
                        len = 0;
                        // Every packet but the last is a full 19 bytes, so a block's length is
                        // (size-1)*19 plus the last packet's length, and packet j is copied at
                        // offset j*19. For 15 packets ending in 6 bytes that is 272.
                        if (size == 1) {
                            len += aBlockData.get(0).length;
                        } else {
                            len = (size - 1) * 19;
                            len += aBlockData.get(size - 1).length;
                        }

                        tempData = new byte[len];
                        for (int j = 0; j < size; j++) {
                            for (int k = 0; k < aBlockData.get(j).length; k++) {
                                tempData[j * 19 + k] = aBlockData.get(j)[k];
                            }
                        }
                        buf.write(tempData);
                    }

                    buf.flush();
                    buf.close();

                    // More entries start the next download straight away through getActivityFile;
                    // after the last entry only the completion line is logged.
                    if (activityEntries.size() - 1 > currentActivityIndex) {
                        appendLog(true, " - Save file to device done, mCurrentFileName:" + fileName);
                        currentActivityIndex += 1;
                        getActivityFile();
                    } else {
                       appendLog(true, "***Sync Complete, Get All Files From Device***");
                    }
                } else
                    appendLog(true, " - uncatch, file " + storagePath + File.separator + "backup" + File.separator + "GoWatch790" + File.separator + "fromDevice" + File.separator + fileName + "doesn`t exist");
            } catch (Exception e) {
                appendLog(true, " - uncatch, save file get Exception:" + e.toString());
            }
        } else {
            appendLog(true, " - uncatch, mRecordFilePath == null");
        }
    }

}
