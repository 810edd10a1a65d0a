/*
 * Shows the paired watch's detail screen (connection state, user name, last sync time, firmware
 * version) and drives a user-started sync. onCreate keeps one stored record of the watch's product
 * line, binds the sync service with that record's MAC address, starts a cloud check and registers
 * a data receiver. onResume and onPause post and cancel a repeating poll task. A sync runs as a
 * chain: Bluetooth-enable request, then the introduction screen, then startSync, all linked
 * through onActivityResult. showSyncResult then closes the progress dialog, reloads the device
 * fields and reports the outcome. The `state` field is reset by startDeviceCheck and read by
 * onResume and handleState to decide whether the screen closes.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.melridor.run.second.R;
import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;
import com.melridor.run.second.ble.gatt.Watch790Config;
import com.melridor.run.second.ble.sync.RunSyncServiceFor790;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.data.StepGoalRecord;
import com.melridor.run.second.ui.data.ProgressDialogHelper;
import com.melridor.run.second.util.RunUtils;
import com.melridor.run.second.util.RunUtils.DeviceCommand;

import java.nio.ByteOrder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Device790DetailActivity extends Activity {
	TextView titleView;
	DeviceInfo pairedDevice = null;
	private ImageView connectStatusIcon;
	private TextView connectStatusText;
    private TextView firmwareVersionView;
    private TextView lastSyncTimeView;
    /**
     * Starts at checkDeviceVersion; onResume closes the screen when this holds deleteDevice, and
     * handleState turns it into a dialog or finish().
     */
    DeviceCommand state = DeviceCommand.checkDeviceVersion;
	/**
	 * Created on demand in startSync and set back to null in showSyncResult, so each sync gets a
	 * new dialog.
	 */
	ProgressDialog syncProgressDialog = null;
	boolean syncInProgress = false;
	boolean syncPending = false;
	Handler pollHandler;
    /**
     * Delay in milliseconds before pollRunnable runs after onResume posts it.
     */
    private final int pollIntervalMillis = 2000;
	Runnable pollRunnable;
	boolean connected = false;
	/**
	 * Formatted into the not-done message of showSyncResult; when it is 0 the share button is left
	 * off.
	 */
	int syncCount;
    Handler uiHandler;
	Runnable goalRunnable;
	/**
	 * Counts taps in onEnableLoopSyncClicked until it passes 20.
	 */
	private int loopSyncCounter = 0;
    private BroadcastReceiver dataReceiver;
	/**
	 * Request code for the sync introduction screen; a RESULT_OK reply with it starts the sync.
	 */
	private static final int syncRequestCode = 2718;
	/**
	 * startSync does nothing while this is null.
	 */
	RunSyncServiceFor790.SyncBinder syncController;
	private ServiceConnection serviceConnection;
	Handler delayHandler;

	ProgressDialogHelper listAdapter =  new ProgressDialogHelper(this);

	LoginCallback syncCallback;
	
	/**
	 * Each helper object is built here with this activity, so all exist before onCreate registers
	 * or posts them.
	 */
	public Device790DetailActivity() {
		serviceConnection = new Device790ServiceConnection(this);		
		connected = false;
		pollRunnable = new ConnectionCheckTask(this);
        dataReceiver = new DataReceiver(this);
		syncCallback = new CloudSyncCallback2(this);
		syncCount = 0;
        uiHandler = new FirmwareHandler(this);
		delayHandler = new Handler();
        goalRunnable = new DeviceTimeoutRunnable(this);
		loopSyncCounter = 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_device_detail);

		((TextView)(findViewById(R.id.tv_device_detail_title))).setText(R.string.STRING_M3_1_790);
	
		((TextView)(findViewById(R.id.tv_device_detail_device_name))).setText(R.string.STRING_M3_1_790);
		((TextView)(findViewById(R.id.tv_device_detail_device_description))).setText(R.string.STRING_M3_1_790_WATCH);
		((ImageView)(findViewById(R.id.img_device_detail_device_picture))).setImageResource(R.drawable.bg_device_790);
		
		connectStatusIcon = (ImageView) findViewById(R.id.img_device_detail_connect_status);
		connectStatusText = (TextView) findViewById(R.id.tv_device_detail_connect_status);	
		
		// Reads the link state once; later changes are shown through updateConnectStatus.
		connected = Watch790Config.DEVICE_CONFIG.isConnected();		
		updateConnectStatus(connected);
		pollHandler =  new Handler();

		// Keeps the first record whose product line matches and deletes every later match by MAC
		// address, so at most one such record stays stored.
		Iterator<DeviceInfo> it = RunUtils.deviceManager.getDeviceInfos().iterator();
		DeviceInfo tempDevice;
		while(it.hasNext()) {
			tempDevice = it.next();
			if(tempDevice.getProductLine().equals("GoWatch790")) {
				if(pairedDevice== null)
					pairedDevice = tempDevice;
				else {
					RunUtils.deviceManager.deleteDeviceInfo(tempDevice.getMacAddress());
				}
			}
		}

		if(pairedDevice != null) {
            // Starts from an empty object, so details that fail to parse make optString return ""
            // and the firmware field shows "--".
            JSONObject detail = new JSONObject();
            try {
                detail = new JSONObject(pairedDevice.getDetails());
            } catch(JSONException ignored) {}
            // Drops any earlier binding first; Android throws when nothing is bound, and that
            // exception is ignored.
            try {
                unbindService(serviceConnection);
            } catch(Exception ignored) {}
            // The paired MAC address travels as the "MacAddress" extra; BIND_AUTO_CREATE creates
            // the service if it is not running.
            bindService(new Intent(Device790DetailActivity.this,RunSyncServiceFor790.class).
                    putExtra("MacAddress", pairedDevice.getMacAddress()), serviceConnection, Context.BIND_AUTO_CREATE);

			((TextView)(findViewById(R.id.tv_device_detail_username))).setText(RunUtils.userSettings.getUsername());

            lastSyncTimeView = (TextView)(findViewById(R.id.tv_device_detail_lastsynctime));
            firmwareVersionView = (TextView)(findViewById(R.id.tv_device_detail_firmwareversion));

			((LinearLayout)(findViewById(R.id.ll_device_detail_setgoal))).setVisibility(View.GONE);

			((LinearLayout)(findViewById(R.id.ll_device_detail_notification))).setVisibility(View.GONE);

            lastSyncTimeView.setText(RunUtils.formatDateTimeSeconds(pairedDevice.getLastSyncTime()));
            String version =  detail.optString("firmwareVersion");
            firmwareVersionView.setText(version.length() == 0? "--": version);

			((LinearLayout)(findViewById(R.id.ll_device_detail_pherhemeris))).setVisibility(View.GONE);
		}

		// The cloud check runs even when no paired record was found; the receiver listens only for
		// the action built by buildReceiverFilter.
		startDeviceCheck();
		registerReceiver(dataReceiver, buildReceiverFilter());
	}

	@Override
	protected void onResume() {
		super.onResume();					
		// Removing before posting keeps at most one pending copy of pollRunnable after repeated
		// resumes.
		if(state == DeviceCommand.deleteDevice)
			finish();
		else {
			pollHandler.removeCallbacks(pollRunnable);
			pollHandler.postDelayed(pollRunnable, pollIntervalMillis);
		}
	}	

	@Override
	protected void onPause() {				
		// Cancels the poll so it never runs while the screen is in the background; onResume posts
		// it again.
		pollHandler.removeCallbacks(pollRunnable);		
		super.onPause();
	}	
	
	private static IntentFilter buildReceiverFilter() {		
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_WATCH");	
		return intentFilter;
	}
	
	@Override
	protected void onDestroy() {
		// Both calls can throw IllegalArgumentException when nothing is registered, for example
		// when no paired record existed and bindService never ran.
		try {
			unregisterReceiver(dataReceiver);
		} catch (IllegalArgumentException ignored) {
        }

		try {
			unbindService(serviceConnection);
		} catch (IllegalArgumentException ignored) {
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
        // With RESULT_OK, request 8193 (the Bluetooth-enable prompt) leads to the introduction
        // screen, and syncRequestCode (that screen) starts the sync.
        if (requestCode == syncRequestCode && resultCode == RESULT_OK) {
			startSync();			
		} else if(requestCode == 8193 &&
				resultCode == RESULT_OK) {
			startSyncIntroduction();
		}
	}

	private void startSyncIntroduction() {
		startActivityForResult(new Intent(this,DeviceSyncIntroductionActivity.class).
        putExtra("deviceName", getString(R.string.STRING_M3_1_790)).
		putExtra("switchToSyncMode", false),syncRequestCode);
	}
	
	private void startSync() {
		// Without a controller the tap has no effect and no dialog appears.
		if(syncController != null) {
			if(syncProgressDialog == null) {
				syncProgressDialog = new ProgressDialog(this);
				syncProgressDialog.setMessage(getString(R.string.STRING_M3_5_SYNC_ING));
				syncProgressDialog.setCancelable(false);
				syncProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);				
			}
			
			if(!isFinishing())
				syncProgressDialog.show();
			
			// Set before the controller starts so showSyncResult can clear it when the result
			// arrives.
			syncInProgress = true;		
			syncController.start(this, new SyncProgressListener2(this));
		}		
	}
	
	/**
	 * Repeats onCreate's lookup and duplicate removal, then updates only the last-sync and
	 * firmware fields from the record that is kept.
	 */
	final void refreshDeviceInfo() {		
		pairedDevice = null;
		Iterator<DeviceInfo> it = RunUtils.deviceManager.getDeviceInfos().iterator();
		DeviceInfo tempDevice;
		while(it.hasNext()) {
			tempDevice = it.next();
			if(tempDevice.getProductLine().equals("GoWatch790")) {
				if(pairedDevice== null)
					pairedDevice = tempDevice;
				else {
					RunUtils.deviceManager.deleteDeviceInfo(tempDevice.getMacAddress());
				}
			}			
		}
		
		if(pairedDevice != null) {
            JSONObject detail = new JSONObject();
            try {
                detail = new JSONObject(pairedDevice.getDetails());
            } catch(JSONException ignored) {}
            lastSyncTimeView.setText(RunUtils.formatDateTimeSeconds(pairedDevice.getLastSyncTime()));
            String version =  detail.optString("firmwareVersion");
            firmwareVersionView.setText(version.length() == 0? "--": version);
		}
	}

    /**
     * Builds an 8-byte packet with a fixed 4-byte header and the goal written little-endian from
     * index 4. The goal is the latest stored record, or 10000 when none exists, clamped to
     * 1000–20000; a stored 25000 is sent as 20000 and a stored 500 as 1000.
     */
    final void sendStepGoal() {
        byte[] packet = new byte[8];
        packet[0] = 0;
        packet[1] = 0x11;

        packet[2] = 0;
        packet[3] = 3;

        int stepGoal = 10000;

        StepGoalRecord record = RunUtils.deviceManager.getLatestStepGoal();
        if(record != null) {
            stepGoal = record.getStepGoal();
        }

        if(stepGoal > 20000)
            stepGoal = 20000;

        if(stepGoal < 1000)
            stepGoal = 1000;

        byte[] goalBytes = RunUtils.intToBytes(stepGoal, ByteOrder.LITTLE_ENDIAN);

        for(int i=0; i< goalBytes.length; i++)
            packet[4 + i] = goalBytes[i];

        Watch790Config.DEVICE_CONFIG.writeData(packet);
        // goalRunnable runs one second after the write.
        delayHandler.postDelayed(goalRunnable, 1000);
    }

	final void updateConnectStatus(boolean connected) {
		// The views are looked up in onCreate; calls made before that change nothing.
		if(connectStatusIcon != null && connectStatusText != null) {
			connectStatusIcon.setImageResource(connected? R.drawable.ic_yes: R.drawable.ic_no);
			connectStatusText.setText(connected? R.string.STRING_M3_1_CONN: R.string.STRING_M3_1_DISCONN);
		}
	}

	private void startDeviceCheck() {
		state = DeviceCommand.checkDeviceVersion;
		RunUtils.startCloudSync(this, syncCallback);		
	}
	
	/**
	 * isDone picks the success text or the text carrying syncCount. The share button is added only
	 * when showShareButton is true and syncCount is not 0. The dialog cannot be cancelled, so OK
	 * must be tapped.
	 */
	final void showSyncResult(boolean isDone, boolean showShareButton) {
		if(syncProgressDialog != null) {
			syncProgressDialog.dismiss();
			syncProgressDialog = null;
		}

		refreshDeviceInfo();
		if(syncInProgress) {
			syncInProgress = false;
		}		
				
		 AlertDialog.Builder dialog;
		 dialog = new AlertDialog.Builder(this);				 
		 dialog.setCancelable(false);		 
		 dialog.setMessage(isDone? getString(R.string.STRING_M3_5_SYNC_SUCCEDDFULLY_STEPS_DATA): 
	    	String.format(getString(R.string.STRING_M3_5_SYNC_MSG02_ANDROID), syncCount));
		 dialog.setPositiveButton(getString(R.string.STRING_BUTTON_OK), 
	    	    new OpenActivitiesListener(this));
         if(showShareButton && syncCount != 0) {	    	    
		     dialog.setNegativeButton(getString(R.string.STRING_M1_2_SHARE_FACEBOOK), 
	        	new ShareFacebookListener(this));
         }

		if(!isFinishing())
			dialog.show();
	}
		
	 /**
	  * listUserAccount shows the not-done dialog without a share button, deleteDevice closes the
	  * screen, and any other state does nothing.
	  */
	 final void handleState() { 		  
	    	switch(state) {
			case listUserAccount:
				showSyncResult(false, false);				
				break;
			case deleteDevice:
				finish();
			default:
				break;
		 }	
	}

	/**
	 * The picker's values 1 to 20 stand for thousands of steps, so the stored goal is divided by
	 * 1000 (7500 gives 7, and no record gives 10). Its labels come from the steps string array.
	 */
	public void onSettingGoalClicked(View v){		
        // Inflate our custom layout for the dialog
        LinearLayout pickerView = (LinearLayout) LayoutInflater.from(Device790DetailActivity.this).
                inflate(R.layout.picker_step, (LinearLayout) findViewById(R.id.picker_step_ll));

		StepGoalRecord record = RunUtils.deviceManager.getLatestStepGoal();
		int stepGoal = 10000;
		if(record != null)
			stepGoal = record.getStepGoal();
		
		NumberPicker step_number = (NumberPicker) pickerView.findViewById(R.id.np_step); 
		step_number.setMaxValue(20);     
    	step_number.setMinValue(1);         	            	
    	step_number.setDisplayedValues(getResources().getStringArray(R.array.string_ids_array_steps));            	            	
    	step_number.setValue(stepGoal/1000);

        AlertDialog.Builder dialog;
        dialog = new AlertDialog.Builder(this);                
        dialog.setPositiveButton(R.string.STRING_M5_OK, 
        	new StepGoalConfirmListener(this, pickerView));        
        pickerView.setGravity(Gravity.CENTER_HORIZONTAL);
        dialog.setView(pickerView);

		if(!isFinishing())
			dialog.show();
	}
	   
	public void onSettingNotificationClicked(View v){		
        startActivity(new Intent().setClass(this, NotificationSetting.class).
                putExtra("deviceName", "GoWatch790"));
	}
	
	public void onPherhemerisClicked(View v){

	}
		
	/**
	 * Goes straight to the introduction screen when the adapter exists and is on; otherwise it
	 * asks the user to enable Bluetooth, and onActivityResult continues with request 8193.
	 */
	public void onSyncClicked(View v){
	     final BluetoothManager bluetoothManager =
	             (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    	 BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
    	 if(bluetoothAdapter != null && bluetoothAdapter.isEnabled())
    		 startSyncIntroduction();
         else {
    		 startActivityForResult(
                 new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 8193);
         }
	}

	/**
	 * Only OK passes control to UnpairDeviceListener2; No just closes the dialog.
	 */
	public void onRemoveDeviceClicked(View v){
		if(!isFinishing())
			new AlertDialog.Builder(this)
        .setMessage(R.string.STRING_M3_3_REMOVE_DEVICE_MSG) 
        .setNegativeButton(R.string.STRING_BUTTON_NO, null)
        .setPositiveButton(R.string.STRING_BUTTON_OK, new UnpairDeviceListener2(this)).show(); 
    }
		
	public void onBackClicked(View v){
        onBackPressed();
	}
	
	/**
	 * A hidden switch. Taps 1 to 21 only count, and the 22nd tap (counter 21 > 20) sets the global
	 * flag. Once the flag is set, every later tap shows the toast again.
	 */
	public void onEnableLoopSyncClicked(View v) {		
		if(RunUtils.syncInProgress || loopSyncCounter > 20) {
			RunUtils.syncInProgress = true;
			Toast.makeText(getApplicationContext(), "Enable Loop Sync", Toast.LENGTH_SHORT).show();
		} else
			loopSyncCounter++;		
	}

}
