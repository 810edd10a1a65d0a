/*
 * Downloads an EPO file from the cloud and sends it to an 820i watch over BLE while a progress
 * dialog is shown. onStartClicked registers a receiver for three 820i broadcasts and builds the
 * dialog. It then either scans for the device with a 60-second timeout or goes straight to
 * fetchEpoFromCloud. Later steps run through helper objects built here: a download callback, the
 * broadcast receiver, and timeout, retry and packet-sending runnables. loadEpoRecords splits the
 * file into 73-byte records, and startSendingEpo, sendEpoData and stopSendingEpo write commands
 * and post the retry task. onSyncComplete or showFailureDialog end the flow, with state recording
 * the current step.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talribex.config.EnvironmentConfig;
import com.melridor.run.second.R;
import com.melridor.run.second.ble.gatt.BleManager;
import com.melridor.run.second.util.GlobalState;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import tw.com.velrenia.io.GetFreeSpace;
import tw.com.velrenia.net.ApkDownloader;

public class Ephemerisfor820IActivitry extends Activity {

	////////////////////////////////////////////////////////////////
	//	Constants
	////////////////////////////////////////////////////////////////
	/** enum of states in syncing process */
	public enum SyncState {
		/**
		 * Starting value of state; within this class state is also set to ConnectionDevice,
		 * fetchEPOFileFromCloud, startSendingEPOData, sendEPOData, stopSendingEPOData and End.
		 */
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
	} // end of enum
	
	/**
	 * Used both as the last segment of the download URL and as the local file name, so the
	 * downloaded file and the file loadEpoRecords opens have the same name.
	 */
	private final String epoFileName = "GOLiFEEPO.epo";
	/**
	 * Bytes per EPO record; the file is cut into records of this size and any trailing remainder
	 * is dropped.
	 */
	private final int epoRecordSize = 73;
	int recordCount = 0;
	
	////////////////////////////////////////////////////////////////
	//	Class Members
	////////////////////////////////////////////////////////////////
	private AlertDialog progressDialog = null;
	ProgressBar progressBar = null;
	TextView progressText = null;
	TextView countText = null;
	private CheckBox dialogCheckBox = null;
	private Button dialogButton = null;
	
	private String deviceName = "";
	boolean isComeFromPairing = false;
	Handler handler = new Handler();
	/**
	 * Posted for 60 seconds when a scan starts because the BLE link is not ready.
	 */
	final Runnable timeoutTask = new EphemerisTaskRunnable(this);
	
	SyncState state = SyncState.Initial;
	
	/**
	 * recordCount rows of 73 bytes each, filled by loadEpoRecords; it stays null until a file of
	 * at least one record has been loaded.
	 */
	byte[][] records;
	int recordIndex = 0;
	int sendIndex = 0;
	int retryCount = 0;
	private final int maxRetries = 5;
	int transferIndex = 0;
	
	/**
	 * Registered in onStartClicked and unregistered in showFailureDialog and onSyncComplete.
	 */
	private BroadcastReceiver receiver = new EphemerisDataReceiver(this);
	
	Handler retryHandler = new Handler();
	Runnable retryTask = new EphemerisSendRunnable(this);

	////////////////////////////////////////////////////////////////
	//	Activity Methods
	////////////////////////////////////////////////////////////////
	/** Intent filter for device operation results **/
	private static IntentFilter createIntentFilter() {
		// Listens for the 820i disconnect, service-discovery-failure and data-available
		// broadcasts.
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("ACTION_DISCONNECT_820I");
		intentfilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_820I");
		intentfilter.addAction("ACTION_DATA_AVAILABLE_820i");
		return intentfilter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ephemerisfor820i);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Without extras, isComeFromPairing stays false and deviceName stays empty, which later
		// affects navigation and the failure message.
		if (this.getIntent().getExtras() != null) {
			isComeFromPairing = getIntent().getExtras().getBoolean(
					"isComeFromPairing", false);
			deviceName = getIntent().getExtras().getString("deviceName");
		}
		CheckBox syncSwitch = (CheckBox) findViewById(R.id.cb_activity_uploadephemeris);
		if (syncSwitch != null) {
			// The switch defaults to checked when the "820iSyncWithPhemeris" preference has never
			// been stored.
			SharedPreferences prefs = getSharedPreferences(
					"Sync820iSetting", Context.MODE_MULTI_PROCESS);
			syncSwitch.setChecked(prefs.getBoolean("820iSyncWithPhemeris", true));
			syncSwitch.setOnCheckedChangeListener(new SyncSwitchListener(this));
		}
	}


	public void onBackClicked(View v) {
	}

	public void onStartClicked(View v) {
		// Registers the receiver each time Start is tapped; the two unregister sites catch the
		// exception thrown when it is not registered.
		registerReceiver(receiver, createIntentFilter());

		// The dialog views are rebuilt when any cached reference is null; showFailureDialog nulls
		// the dialog, progressBar and the two texts, so the next Start builds a fresh dialog.
		if (progressDialog == null || progressBar == null
				|| dialogCheckBox == null || dialogButton == null
				|| progressText == null || countText == null) {
			View dialogView = getLayoutInflater().inflate(
					R.layout.dailog_uploadephemeris, null);

			// The dialog is shown only while the activity is not finishing, but its views are
			// still looked up from the inflated layout either way.
			if (!isFinishing())
				progressDialog = new AlertDialog.Builder(this).setView(
						dialogView).setCancelable(false).show();

			progressBar = (ProgressBar) dialogView
					.findViewById(R.id.pb_dialog_uploadephemeris_message);
			progressText = (TextView) dialogView
					.findViewById(R.id.tv_dialog_uploadephemeris_progress);
			countText = (TextView) dialogView
					.findViewById(R.id.tv_dialog_uploadephemeris_count);
			dialogCheckBox = (CheckBox) dialogView
					.findViewById(R.id.cb_dialog_uploadephemeris);
			dialogButton = (Button) dialogView
					.findViewById(R.id.btn_dialog_uploadephemeris);

			// Hiding the checkbox and button leaves the dialog as a progress display with no user
			// action.
			if (dialogCheckBox != null)
				dialogCheckBox.setVisibility(View.GONE);

			if (dialogButton != null)
				dialogButton.setVisibility(View.GONE);
		}

		// Without a ready BLE link the flow first scans and arms the 60-second timeout; with a
		// ready link it goes straight to the download.
		if (!BleManager.isReady()) {
			state = SyncState.ConnectionDevice;
			BleManager.startScan();
			handler.postDelayed(timeoutTask, 60000);
		} else {
			// get a new file from server
			fetchEpoFromCloud();
		}
	}

	final void showFailureDialog() {
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; catching it lets this run after the receiver is already gone.
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException ex) {
		}
		// Clears the cached dialog views along with the dialog, so onStartClicked rebuilds them on
		// the next attempt.
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
			progressBar = null;
			progressText = null;
			countText = null;
		}
		if(!isFinishing()){
			new AlertDialog.Builder(this)
				.setTitle(R.string.STRING_M3_EPHEMERIS_DIALOG_MESSAGE_FAILED)
				.setMessage(String.format(getString(R.string.STRING_M3_2_MSG01, deviceName)))
				.setOnCancelListener(new EphemerisCancelListener(this))
				.show();
		}
	}
	
	public void onNotNowClicked(View v) {
		handleNotNow();
		finishSync();
	}

	/**
	 * Acts only when the BLE link is ready: after pairing it sends the 0x05 command and opens
	 * DeviceActivity; otherwise it sends 0x3E and arms the one-second retry.
	 */
	private void handleNotNow() {
		if (BleManager.isReady()) {
			if (isComeFromPairing) {
				this.sendDisconnectCommand();
				this.startActivity(new Intent(this, DeviceActivity.class));
			} else {
				this.sendCommandWithRetry();
			}
		}			
	}
	
	/**
	 * Pending send and retry posts are cancelled before finishing so neither runs against a
	 * finished activity.
	 */
	final void finishSync() {
		sendHandler.removeCallbacks(sendTask);
		retryHandler.removeCallbacks(retryTask);
		if (isComeFromPairing) {
			this.startActivity(new Intent(this, DeviceActivity.class));
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		sendHandler.removeCallbacks(sendTask);
		retryHandler.removeCallbacks(retryTask);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs the same path as the Not now button and still passes the key to the default
		// handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			onNotNowClicked(null);
		}
		return super.onKeyDown(keyCode, event);
	};
	
	private void sendDisconnectCommand() {
		// Each command is three bytes: 0x00, a command code and BleManager.statusByte.
		byte[] txCommand = new byte[] { 0x00, 0x05, BleManager.statusByte };
		BleManager.writeData(txCommand);
	}

	private void sendCommandWithRetry() {

		byte[] txCommand = new byte[] { 0x00, 0x3E, BleManager.statusByte };
		BleManager.writeData(txCommand);
		retryHandler.postDelayed(retryTask, 1000L);
	}
	
	final void fetchEpoFromCloud() {
		state = SyncState.fetchEPOFileFromCloud;
		try {
			// The resource path's slashes are written as %252F, a doubly percent-encoded slash;
			// any exception while building the URL or starting the download shows the failure
			// dialog.
			String fileURL = EnvironmentConfig.getResUrl(this) + "/app/get/res/goliferesources%252Fepos%252F" + epoFileName;
			downloadFile(fileURL, epoFileName);
		} catch (Exception ex) {
			showFailureDialog();
		}
	} //end of fetchEpoFromCloud()
	
	private void downloadFile(String target, String output) {
		ApkDownloader downloader = new ApkDownloader(new ApkDownloadCallback(this));
		// Picks a storage directory with at least 12 MB free; loadEpoRecords calls the same helper
		// to find the downloaded file again.
		String downloadPath = GetFreeSpace.getPath_with_EnoughSpace(12 * 1024 * 1024, this);//12MB
		// The downloader receives its inputs as a positional array: URL, storage directory, file
		// name and account token.
		downloader.execute(
				new String[] {
							target,
							downloadPath,				// storage path
							output,								// file name
							GlobalState.accountToken
				});
	} // end of download
	
	final void loadEpoRecords() {
	 // Load the EPO file into memory
		try {
			String filePath = GetFreeSpace.getPath_with_EnoughSpace(12*1024*1024, this) + File.separator + epoFileName;
			File file = new File(filePath);
			if (file.exists()) {
				// A file shorter than one 73-byte record fails at once.
				int count = (int)file.length();
				if (count < epoRecordSize)
					showFailureDialog();
				else {
					byte[] bufor = new byte[count];
					BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
					bis.read(bufor, 0, bufor.length);
					bis.close();
					// Integer division drops any partial record: 7300 bytes give 100 records, and
					// 7350 bytes also give 100, with 50 bytes ignored. Since count is at least 73
					// here, recordCount is at least 1.
					recordCount = count / epoRecordSize;
					if (recordCount != 0) {
						records = new byte[recordCount][epoRecordSize];
						for (int i = 0; i < recordCount; i++)
							for (int j = 0; j < epoRecordSize; j++)
								records[i][j] = bufor[i * epoRecordSize + j];
					}
					// The progress bar counts records, from 0 to recordCount.
					if (progressBar != null)
						progressBar.setMax(recordCount);
					transferIndex = 0;
					startSendingEpo();
				}
			} else {
				showFailureDialog();
			}
		} catch (Exception e) { 
			showFailureDialog(); 
		}
	} //end of loadEpoRecords()
	
	
	final void startSendingEpo() {
		state = SyncState.startSendingEPOData;
		
		// Sends the start-transfer command 0x4B and arms the retry task after three seconds.
		byte[] txCommand = new byte[] { 0x00, 0x4B, BleManager.statusByte }; 
		BleManager.writeData(txCommand);
		retryHandler.postDelayed(retryTask, 3000L);
	}
	
	/**
	 * Restarts the transfer from the first record by zeroing both indices before sending again.
	 */
	final void resetTransfer(){
		recordIndex=0;
		transferIndex=0;
		sendEpoData();
	}

	final void sendEpoData() {
		state = SyncState.sendEPOData;
		// sendIndex is reset for each send round, while recordIndex and transferIndex carry over
		// unless resetTransfer zeroes them.
		sendIndex=0;
		sendHandler.post(sendTask);
	}
	
	final void onSendFinished() {
		stopSendingEpo();
	}

	private void stopSendingEpo() {
		state = SyncState.stopSendingEPOData;
		// Sends the end-transfer command 0x60 and arms the retry task after one second.
		byte[] txCommand = new byte[] { 0x00, 0x60, BleManager.statusByte };
		BleManager.writeData(txCommand);
		retryHandler.postDelayed(retryTask, 1000L);
	}

	/**
	 * Marks the flow End, drops the receiver, runs the same device handling as Not now, and then
	 * shows the completion dialog.
	 */
	final void onSyncComplete() {
		state = SyncState.End;
		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException ex) {
		}
		this.handleNotNow();
		if(!isFinishing()){
			new AlertDialog.Builder(this)
				.setMessage(R.string.STRING_M3_EPHEMERIS_DIALOG_MESSAGE_COMPLETE)
				.setOnCancelListener(new EphemerisDialogCancelListener(this)).show();
		}
	}

	/**
	 * Cancelled in finishSync and onDestroy so no queued packet send outlives the activity.
	 */
	Handler sendHandler = new Handler();
	Runnable sendTask = new EphemerisPacketSender(this);
	
}
