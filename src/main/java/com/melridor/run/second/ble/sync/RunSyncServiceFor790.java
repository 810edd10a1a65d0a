/*
 * Runs a bound Android service that downloads activity records from a watch over Bluetooth Low
 * Energy, writes each record as a .FIT file under a backup folder on the chosen storage path,
 * uploads those files and then fetches merged records from the cloud. A caller binds and calls
 * SyncBinder.start. The service then scans for the watch or reuses an open connection, and
 * requests cookies through a cloud login. Helper objects (the data receiver, the delayed tasks,
 * the login listener and the message handler) call back into the package-private methods to move
 * between stages. Those helpers share `state`, the activity and packet bookkeeping fields and the
 * single SyncCallback. Delayed Runnables on several Handlers act as timeouts, so each stage
 * cancels the tasks left by the stage before it.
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

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;

import tw.com.velrenia.io.GetFreeSpace;

import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;
import com.melridor.run.second.ble.command.BleCommands;
import com.melridor.run.second.ble.gatt.Watch790Config;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

public class RunSyncServiceFor790 extends Service
{
	/**
	 * One progress channel for every stage: `type` names the event ("UpdateNmea",
	 * "uploadActivitiesToCloud", "Sync Complete", "Sync Failed"), and the numbers mean different
	 * things per event; on "Sync Failed", displayId carries the ordinal of the state reached
	 * before the failure.
	 */
	public interface SyncCallback { public void onProgress(String type, int totals, int current, int percentage, int displayId); }
	
	/**
	 * Ordinals are sent to the callback when a sync fails, so reordering or inserting constants
	 * changes the numbers a listener receives.
	 */
	public enum SyncState 
	{ 
		Initial,
		ConnectionDevice,
		GetTotalActivityRecords,
		GetActivityBlock,
		GetActivityBlockPacket,
		GetDeviceFirmwareVersion,
		GetCookie,
		UploadToCloud,
		BroadCast,
		fetchNewDataFromCloud,
		MarkRunActivity,
		DeviceSyncError,
		CloudSyncError,
		End
	}
	
	/**
	 * Set by start and dereferenced by connect to reach the Bluetooth service, so start must run
	 * before any other stage.
	 */
	Activity activity;
	SyncCallback callback;
	/**
	 * Replaced by a fresh array on every requestCookie; passed to the group share once all uploads
	 * finish.
	 */
	JSONArray cookies = new JSONArray();
	/**
	 * Read by onCloudError to tell a failed share from other cloud errors, and reported by ordinal
	 * on failure.
	 */
	SyncState state = SyncState.Initial;
	
	// handlers and corresponding tasks
	Handler timeoutHandler = new Handler();
	/**
	 * Posted for 60 seconds once a device is chosen; cancelled when activity counting starts, on
	 * completion and on failure.
	 */
	final Runnable timeoutTask = new SyncTimeoutTask(this);
	
	int packetRetries = 0;
	Handler blockHandler = new Handler();
	/**
	 * Posted 5 seconds after a block request, or at once by requestNextPacket when no packet is
	 * missing.
	 */
	Runnable blockVerifyTask = new BlockVerifyTask(this);
	int blockRetryCount = 0;
	
	boolean waitingForBlock = false;
	Handler blockRequestHandler = new Handler();
	/**
	 * Re-posted 5 seconds after each single-packet request and cancelled before the next request.
	 */
	Runnable blockRequestTask = new BlockRequestTask(this);
	
	Handler commandHandler = new Handler();
	/**
	 * Posted 1 second after the reset command sent by requestActivityCount.
	 */
	Runnable commandTask = new CommandDispatchTask(this);
	
	// sync status 
	ArrayList<byte[]> activities = new ArrayList<byte[]>();
	/**
	 * Index into `activities` of the record being downloaded; startCloudUpload resets it, and it
	 * then counts upload responses.
	 */
	int activityIndex = 0;
	int blockIndex = 0; // current block of the activity; each block is split into 19-byte packets
	/**
	 * Number of 19-byte packets expected for the current block, set by requestBlock.
	 */
	int packetCount = 0;
	/**
	 * Length of the final packet of the current block, from 1 to 19 bytes when the block is not
	 * empty.
	 */
	int lastPacketSize = 0;
	/**
	 * Byte length of the current activity, read little-endian from bytes 2 to 5 of its record.
	 */
	int activitySize = 0;
	private String storagePath = null;
	private String activityFileName = null;
	
	/**
	 * One packet list per block of the current activity; reset per activity and written out in
	 * list order by onBlockComplete.
	 */
	ArrayList< ArrayList<byte[]> > receivedBlocks = new ArrayList< ArrayList<byte[]> >();
	
	/**
	 * One slot per packet of the current block, holding a 1-byte placeholder until filled;
	 * packetReceived marks which slots hold real data.
	 */
	ArrayList<byte[]> blockPackets = new ArrayList<byte[]>();
	boolean[] packetReceived = null;
	private BluetoothAdapter bluetoothAdapter;
	
	boolean syncing = false;
	
	/**
	 * Counts reconnects after failures; reset by SyncBinder.start and when the retries run out.
	 */
	int connectRetries = 0;
	
	/**
	 * After ten reconnects the next failure is reported as DeviceSyncError.
	 */
	private final int maxConnectRetries = 10;
	
    private Handler scanHandler = new Handler();
    /**
     * Posted 5 seconds after a scan starts; selectDevice cancels it.
     */
    private Runnable scanTimeoutTask = new ScanStartTask(this);
    private BluetoothAdapter.LeScanCallback scanCallback = new LeScanListener(this);
    
	/**
	 * Actions the data receiver handles while the service is bound.
	 */
	private static IntentFilter createIntentFilter()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_DISCONNECT_790");			
		filter.addAction("ACTION_DISCOVER_SERVICE_FAILED_790");
		filter.addAction("ACTION_DATA_AVAILABLE_790");
		filter.addAction("ACTION_BATTERY_DATA_790");
		filter.addAction("ACTION_GET_RSSI_790");
		return filter;
	}
	
	public IBinder onBind(Intent intent)
	{
		// The shared device config gets this service as context on every bind, but its adapter is
		// initialised only while it is still null.
		Watch790Config.DEVICE_CONFIG.setServiceContext(this);
		if (null == Watch790Config.DEVICE_CONFIG.bluetoothAdapter) 
			Watch790Config.DEVICE_CONFIG.init();
		registerReceiver(dataReceiver, createIntentFilter());
		return new SyncBinder();
	}
	
	public boolean onUnbind(Intent intent)
	{
		try
		{
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered; catching it lets unbind finish either way.
			unregisterReceiver(dataReceiver);
		}
		catch (IllegalArgumentException e)
		{
			// ignore
		}
		return super.onUnbind(intent);
	}
	
	public class SyncBinder extends Binder
	{
		public void start(Activity activity, SyncCallback callback)
		{
			// Only an external start resets the retry budget; retries from onSyncFailed call
			// connect directly and keep counting.
			connectRetries = 0;
			RunSyncServiceFor790.this.start(activity, callback);
		}
	}

	
    private BroadcastReceiver dataReceiver = new DataReceiver(this);

    
// external control commands
	private void start(Activity activity, SyncCallback callback)
	{
		// Activity and callback are stored before connect, because every later stage dereferences
		// them.
		this.activity = activity;
		RunUtils.logSync(this.activity, "790" + " " + "start sync");
		this.callback = callback;
		connect();
	}
    
    private void connect()
    {
        syncing = true;
        // Clears the flag from a previous run; with an open connection the scan is skipped and the
        // flow goes straight to the cookie request.
        cloudSyncPending = false;
	    if (Watch790Config.DEVICE_CONFIG.isConnected()) requestCookie();
	    else
	    {
	        state = SyncState.ConnectionDevice;
	        if (null == bluetoothAdapter){
	            // The adapter is looked up once and reused by later scans and selectDevice.
	            bluetoothAdapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	        }
	        bluetoothAdapter.startLeScan(scanCallback);
	        scanHandler.postDelayed(scanTimeoutTask, 5000);
	    }
    }
    
    final void selectDevice()
    {
        // Stops the scan and its 5-second task first, so neither fires again after a device is
        // chosen.
        bluetoothAdapter.stopLeScan(scanCallback);
        scanHandler.removeCallbacks(scanTimeoutTask);

        DeviceInfo selected = null;

        for (DeviceInfo device : RunUtils.deviceManager.getDeviceInfos())
        {
            // The first stored GoWatch790 entry is kept and any further ones are deleted, leaving
            // one entry; with none, the attempt counts as a failure and reconnects.
            if (device.getProductLine().equals("GoWatch790"))
            {
                if (null == selected) selected = device;
                else RunUtils.deviceManager.deleteDeviceInfo(device.getMacAddress());
            }
        }
        if (null != selected)
        {
            Watch790Config.DEVICE_CONFIG.setDeviceAddress(selected.getMacAddress());
            Watch790Config.DEVICE_CONFIG.connect(true, true);
            timeoutHandler.postDelayed(timeoutTask, 60000);
        }
        else onSyncFailed();
    }
    
// core
    boolean isNewActivity(final byte[] activity)
    {
        // Returns true for new; the uploaded-folder check runs only when syncLogDisabled is set,
        // otherwise every record counts as new.
        boolean ret = true;
        // check uploaded records
        if(RunUtils.syncLogDisabled)
        {
            // Bytes 6 to 13 of the record form the file name, e.g. the eight characters "ABCDEFGH"
            // give "ABCDEFGH.FIT"; if decoding throws, the activity index is used instead.
            byte[] actId = {activity[6], activity[7], activity[8], activity[9], activity[10], activity[11], activity[12], activity[13]};
            String strName;
            try { strName = new String(actId, "UTF-8"); }
            catch (Exception e) { strName = String.valueOf(activityIndex); }
            strName += ".FIT";

            if(storagePath != null)
            {
                File backupFolderTarget = new File(storagePath+File.separator+"backup"+File.separator+"GoWatch790"+File.separator+"uploadedToCloud");
                if(backupFolderTarget!=null && backupFolderTarget.exists())
                {
                    File[] uploadedFiles = backupFolderTarget.listFiles();
                    for(File oneFile : uploadedFiles)
                    {
                        if(oneFile.getName().equals(strName))
                        {
                            ret = false;
                            break;
                        }
                    }
                }
                else backupFolderTarget.mkdirs();
            }
        }
        return ret;
    }
 
	final void requestActivityCount()
	{
		timeoutHandler.removeCallbacks(timeoutTask);
		commandHandler.removeCallbacks(commandTask);
		
		// activitySize here still holds the size of the last processed activity, or 0 on the first
		// run, when storage is chosen.
		storagePath = GetFreeSpace.getPath_with_EnoughSpace(activitySize, this);
		
		activities = new ArrayList<byte[]>();
		state = SyncState.GetTotalActivityRecords;
		BleCommands.sendReset("GoWatch790");
		commandHandler.postDelayed(commandTask, 1000);
	}
	
	final void processActivity()
	{
		timeoutHandler.removeCallbacks(timeoutTask);
		commandHandler.removeCallbacks(commandTask);
		blockHandler.removeCallbacks(blockVerifyTask);
		packetRetries = 0;
		
		blockIndex = 0;
		receivedBlocks = new ArrayList< ArrayList<byte[]> >();
		// Little-endian size, e.g. bytes 10 27 00 00 give 0x2710 = 10000 bytes.
		activitySize = ByteBuffer.wrap(new byte[]{(byte) activities.get(activityIndex)[2], 
				(byte) activities.get(activityIndex)[3], 
				(byte) activities.get(activityIndex)[4],
				(byte) activities.get(activityIndex)[5]
		}).order(ByteOrder.LITTLE_ENDIAN).getInt();
		byte[] actId = {activities.get(activityIndex)[6], activities.get(activityIndex)[7], activities.get(activityIndex)[8], activities.get(activityIndex)[9], 
						activities.get(activityIndex)[10], activities.get(activityIndex)[11], activities.get(activityIndex)[12], activities.get(activityIndex)[13]};
		String strName;
		try { strName = new String(actId, "UTF-8"); }
		catch (Exception e) { strName = String.valueOf(activityIndex); }
		strName += ".FIT";
		// Reports the record count, the 1-based position and the byte size in the percentage slot.
		callback.onProgress("UpdateNmea", activities.size(), activityIndex + 1, activitySize, 0);
		boolean process = true;
		// check downloaded records
		if(storagePath!=null && RunUtils.syncLogDisabled)
		{
			File backupFolderTarget = new File(storagePath+File.separator+"backup"+File.separator+"GoWatch790"+File.separator+"fromDevice");
			if(backupFolderTarget==null || !backupFolderTarget.exists())
			{
				backupFolderTarget.mkdirs();
			}
			else
			{
				File[] fileArray = backupFolderTarget.listFiles();

				for(File oneFile : fileArray)
				{
					if(oneFile.getName().equals(strName) && oneFile.length()==activitySize)
					{
						process = false;
						if(activities.size()-1 > activityIndex)
						{
							activityIndex++;
							processActivity();
						}
						else onNoActivities();
						break;
					}
				}
			}
		}
		if (process) requestBlock();
	}
	
	final void requestBlock()
	{
		blockHandler.removeCallbacks(blockVerifyTask);
		state = SyncState.GetActivityBlock;
		// 4864 bytes equals 256 packets of 19 bytes.
		int bytesInBlock = 4864;
		// last block
		if (activitySize - blockIndex * 4864 < 4864)
		{
			bytesInBlock = activitySize - blockIndex * 4864;
		}
		// Ceiling division: 272 bytes give 15 packets, 14 full and a last one of 272 - 14 × 19 = 6
		// bytes; a full block gives 256 packets with a 19-byte last packet.
		packetCount = (bytesInBlock + 19 - 1) / 19;
		lastPacketSize = (packetCount == 1) ? bytesInBlock : bytesInBlock - (packetCount - 1) * 19;
		
		blockRetryCount = 0;
		blockPackets = new ArrayList<byte[]>();
		packetReceived = new boolean[packetCount];
		for (int i = 0; i < packetCount; ++i)
		{
			blockPackets.add(new byte[1]);
			packetReceived[i] = false;
		}
		
		// Bytes 0 and 1 of the record, read little-endian, form the activity number sent with the
		// block index, e.g. 05 01 gives 261.
		BleCommands.sendConfig("GoWatch790", (ByteBuffer.wrap(new byte[]{activities.get(activityIndex)[0], activities.get(activityIndex)[1], 0, 0})).order(ByteOrder.LITTLE_ENDIAN).getInt(), blockIndex);
		blockHandler.postDelayed(blockVerifyTask, 5000);
	}
	
	final void requestNextPacket()
	{
		blockRequestHandler.removeCallbacks(blockRequestTask);
		state = SyncState.GetActivityBlockPacket;
		waitingForBlock = false;
		int nextIndex = -1;
		// The lowest-numbered missing packet is requested first.
		for (int i = 0; i < packetCount; ++i)
		{
			if (!packetReceived[i])
			{
				nextIndex = i;
				break;
			}
		}
		// With every packet present, verification runs at once instead of waiting for its 5-second
		// delay.
		if (-1 == nextIndex) blockHandler.post(blockVerifyTask);
		else
		{
			BleCommands.sendConfigExtended("GoWatch790", (ByteBuffer.wrap(new byte[]{activities.get(activityIndex)[0], activities.get(activityIndex)[1], 0, 0})).order(ByteOrder.LITTLE_ENDIAN).getInt(), blockIndex, nextIndex);
			blockRequestHandler.postDelayed(blockRequestTask, 5000);
		}
	}
	
	/**
	 * Writes every block in receivedBlocks to one file, so it belongs after the activity's last
	 * block; it then moves to the next record or to the cloud path.
	 */
	final void onBlockComplete()
	{
		// file name
		byte[] actId = {activities.get(activityIndex)[6], activities.get(activityIndex)[7], activities.get(activityIndex)[8], activities.get(activityIndex)[9], 
						activities.get(activityIndex)[10], activities.get(activityIndex)[11], activities.get(activityIndex)[12], activities.get(activityIndex)[13]};

		try {
			activityFileName = new String(actId, "UTF-8");
		} catch (Exception e) {
			activityFileName = String.valueOf(activityIndex);
		}
		activityFileName +=".FIT";

		// store to local folder

		if (storagePath != null) {
			try {
				File backupFolderTarget = new File(storagePath + File.separator + "backup" + File.separator + "GoWatch790" + File.separator + "fromDevice");
				if (!backupFolderTarget.exists()) {
					backupFolderTarget.mkdirs();
				}
				
				File fitOuputFile = new File(storagePath + File.separator + "backup" + File.separator + "GoWatch790" + File.separator + "fromDevice" + File.separator + activityFileName);
				// An existing file of the same name is deleted, so the append-mode stream starts
				// on an empty file.
				if(fitOuputFile.exists()){
					fitOuputFile.delete();
				}
				fitOuputFile.createNewFile();

				if (fitOuputFile.exists()) {
					BufferedOutputStream writer2 = new BufferedOutputStream(new FileOutputStream(fitOuputFile, true));

					for (ArrayList<byte[]> data : receivedBlocks) {
						int len = data.size();
						int realLength = 0;
						if (len == 1) {
							realLength = data.get(0).length;
						} else {
							// All packets but the last are assumed to hold 19 bytes, e.g. 15
							// packets ending in 6 bytes give 14 × 19 + 6 = 272.
							realLength = (len - 1) * 19 + data.get(len - 1).length;
						}
						byte[] realData = new byte[realLength];
						for (int i = 0; i < len; ++i) {
							for (int j = 0; j < data.get(i).length; ++j) {
								// Packet i lands at offset i × 19 of the block.
								realData[i * 19 + j] = data.get(i)[j];
							}
						}

						writer2.write(realData);
					}
					writer2.flush();
					writer2.close();

					if (activities.size()-1 > activityIndex)
					{
						activityIndex++;
						processActivity();
					}
					else onNoActivities();
				} else {
					onSyncFailed();
				}
			} catch (Exception e) {
				// Any I/O exception counts as a device failure and restarts from connect while
				// retries remain.
				onSyncFailed();
			}
		} else {
			onSyncFailed();
		}
	}
	
	/**
	 * Each file is copied, any existing copy in uploadedToCloud being deleted first, and the
	 * source is deleted only after the copy; a failed copy is printed, leaves its source in place
	 * and the loop goes on.
	 */
	private void moveBackupsToUploaded()
    {
        if(storagePath!=null)
        {
            File backupFolderSource = new File(storagePath+File.separator+"backup"+File.separator+"GoWatch790"+File.separator+"fromDevice");

            File uploadedFolderTarget = new File(storagePath+File.separator+"backup"+File.separator+"GoWatch790"+File.separator+"uploadedToCloud");

            if(backupFolderSource.exists())
            {
                if(!uploadedFolderTarget.exists())
                {
                    uploadedFolderTarget.mkdir();
                }
                File[] fileArray = backupFolderSource.listFiles();
                for(File movingFile :  fileArray)
                {
                    String fileName = movingFile.getName();
                    File targetFromDevice= new File(storagePath+File.separator+"backup"+File.separator+"GoWatch790"+File.separator+"fromDevice"+File.separator+fileName);
                    File targetUploaded = new File(storagePath+File.separator+"backup"+File.separator+"GoWatch790"+File.separator+"uploadedToCloud"+File.separator+fileName);

                    if(targetUploaded.exists())
                    {
                        targetUploaded.delete();
                    }
                    try
                    {
                        InputStream in = new FileInputStream(targetFromDevice);
                        OutputStream out = new FileOutputStream(targetUploaded);

                        // Transfer bytes from in to out
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0)
                        {
                            out.write(buf, 0, len);
                        }
                        in.close();
                        out.close();

                        targetFromDevice.delete();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

 
	final void onSyncFailed()
	{
		commandHandler.removeCallbacks(commandTask);
		timeoutHandler.removeCallbacks(timeoutTask);
		blockHandler.removeCallbacks(blockVerifyTask);
		// For example, the eleventh failure in a row reports "Sync Failed" with the previous
		// state's ordinal.
		if (connectRetries < maxConnectRetries)
		{
			++connectRetries;
			connect();
		}
		else
		{
		    connectRetries = 0;
		    int oldState = state.ordinal();
		    state = SyncState.DeviceSyncError;
		    syncing = false;
		    callback.onProgress("Sync Failed", 0, 0, 0, oldState);
		}
	}
	
	final void onSyncComplete()
	{
		commandHandler.removeCallbacks(commandTask);
		timeoutHandler.removeCallbacks(timeoutTask);
		state = SyncState.End;
		callback.onProgress("Sync Complete", activities.size(), activities.size(), 0, 0);
	}
	
	
	
// cloud
	final void startCloudUpload()
	{
		blockHandler.removeCallbacks(blockVerifyTask);
		blockRequestHandler.removeCallbacks(blockRequestTask);
		commandHandler.removeCallbacks(commandTask);
		activityIndex = 0;
		
		// With nothing downloaded, uploading is skipped and cloud records are fetched directly.
		if (activities.size() == 0) fetchRecordsFromCloud();
		else
		{
			uploadIndex = 0;
			state = SyncState.UploadToCloud;
			uploadCurrentActivity();
		}
	}
	
	private void uploadCurrentActivity()
	{
		// The percentage slot carries twice the record count, and displayId the 1-based position.
		callback.onProgress("uploadActivitiesToCloud", activities.size(), (activityIndex + 1), activities.size() * 2, (activityIndex + 1));
		GlobalState.userInfo.fetchFile(currentActivityPath());
	}
	
	/**
	 * Returns an empty string when there is no storage path, no fromDevice folder, or uploadIndex
	 * is past the folder listing; the file is picked by uploadIndex, not activityIndex.
	 */
	private String currentActivityPath()
    {
        String ret = "";
        if(storagePath != null)
        {
            File backupFolderTarget = new File(storagePath+ File.separator+"backup"+File.separator+"GoWatch790"+File.separator+"fromDevice");
            if(backupFolderTarget.exists())
            {
                File[] eachFile = backupFolderTarget.listFiles();
                if (uploadIndex < eachFile.length) ret = storagePath+File.separator+"backup"+File.separator+"GoWatch790"+File.separator+"fromDevice"+File.separator+ eachFile[uploadIndex].getName();
            }
        }
        return ret;
    }
	
	/**
	 * Each upload response advances activityIndex; after the last one the files move to
	 * uploadedToCloud, then arg1 10001 leads to a group share with the cookies and any other value
	 * goes straight to fetching records.
	 */
	void onCloudUpload(final Message message)
	{
		++activityIndex;
		if (activities.size() > activityIndex) uploadCurrentActivity();
		else
		{
		    //move backup to uploaded cloud folder
		    moveBackupsToUploaded();
		    if(message.arg1 == 10001)
		    {
		        state = SyncState.BroadCast;
		        GlobalState.userInfo.shareWithGroup(RunUtils.getAccountGid(this), cookies, true, false, false);
		    }
		    else
		    {
		        fetchRecordsFromCloud();
		    }
		}
	}
	
	// fetch records from cloud
	final void fetchRecordsFromCloud()
	{
		state = SyncState.fetchNewDataFromCloud;
		
		Date dateTo = new Date();
		Date dateFrom = new Date();
		
		// dateFrom becomes the first day of the current month at the current time of day, so
		// records from then until now are fetched.
		dateFrom.setDate(1);
		
		GlobalState.userInfo.fetchMergedRecords(RunUtils.getAccountGid(this), dateFrom, dateTo, true);
	}
	
	final void onCloudComplete()
	{
		onSyncComplete();
	}
	
	final void onCloudError()
	{
	    // A failed share does not end the sync; records are still fetched.
	    if(state == SyncState.BroadCast)
	    {
	        //broadcast error
	        fetchRecordsFromCloud();
	    }
	    else
	    {
	        commandHandler.removeCallbacks(commandTask);
		    timeoutHandler.removeCallbacks(timeoutTask);
		    syncing = false;
		    // Other cloud errors end the sync as CloudSyncError, reporting the ordinal of the
		    // stage that failed.
		    int oldState = state.ordinal();
	        state = SyncState.CloudSyncError;
		    callback.onProgress("Sync Failed", 0, 0, 0, oldState);
	    }
	}
	
	/**
	 * Set once the device side has nothing left to download; cleared by connect.
	 */
	boolean cloudSyncPending = false;
    private void onNoActivities()
    {
        // Reports zero progress, then logs in again, which replaces the cookie array.
        callback.onProgress("uploadActivitiesToCloud", 0, 0, 0, 0);
        cloudSyncPending = true;
        requestCookie();
    }

    int uploadIndex = 0;
	void onNothingToSync()
	{
		onNoActivities();
	}


	private LoginCallback loginCallback = new CloudLoginListener(this);

	/**
	 * Every call starts from an empty cookie array in GetCookie state before the login result
	 * arrives through loginCallback.
	 */
	final void requestCookie()
	{
		state = SyncState.GetCookie;
		cookies = new JSONArray();
		RunUtils.startCloudSync(this, loginCallback);
	}

	Handler cloudHandler = new CloudMessageHandler(this);
}
