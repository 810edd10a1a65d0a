/*
 * Shows the detail screen for the one stored "CareWatch" device, keeps its connection status on
 * screen and lets the user sync it and set its step goal. onCreate keeps the first stored
 * CareWatch and deletes the rest, binds RunSyncServiceForCareWatch with its MAC address, fills in
 * the user name, last sync time, firmware version and step goal, asks the cloud for the device
 * version and registers a receiver for "ACTION_DATA_AVAILABLE_CARE_WATCH". While the screen is
 * resumed, refreshRunnable is posted on handler, and onPause removes it. sendStepGoal writes a
 * clamped goal to the device through CareWatchConfig.profile and posts a follow-up on a separate
 * handler. onDestroy unregisters the receiver and unbinds the service.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import com.melridor.run.second.ble.gatt.CareWatchConfig;
import com.melridor.run.second.ble.sync.RunSyncServiceForCareWatch;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.data.StepGoalRecord;
import com.melridor.run.second.ui.data.ProgressDialogHelper;
import com.melridor.run.second.util.RunUtils;

import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen of the CareWatch device.
 */
public class DeviceCareWatchDetailActivity extends Activity {

    //----------------------------------------------------------------------------------------------
    // Constants


    private final int refreshIntervalMs = 2000;
    /**
     * Request code for the introduction screen; an OK result under it starts the sync, while
     * 0x2001 marks the Bluetooth-enable request.
     */
    private static final int REQUEST_CODE_SYNC = 2718;

    //----------------------------------------------------------------------------------------------
    // Instance variables

    /**
     * Posts the periodic refresh.
     */
    Handler handler;
    /**
     * Indicates the device is currently connected or not.
     */
    boolean                         connected = false;

    /**
     * Decides what handleStatus does with a cloud reply; onResume closes the screen instead of
     * scheduling refreshes whenever it equals deleteDevice.
     */
    RunUtils.DeviceCommand          pendingAction = RunUtils.DeviceCommand.checkDeviceVersion;
    ProgressDialogHelper            deviceHelper = new ProgressDialogHelper(this);

    /**
     * The selected custom device to be shown.
     */
    DeviceInfo                      selectedDevice = null;

    /**
     * Current in-progress progress dialog.
     */
    ProgressDialog                  progressDialog = null;

    /**
     * Binder of the sync service; startSync does nothing while it is null.
     */
    RunSyncServiceForCareWatch.SyncBinder syncTask;
    boolean syncing = false;

    boolean syncPending = false;

    private ServiceConnection syncConnection = new CareWatchServiceConnection(this);

    Handler uiHandler = new CareWatchMessageHandler(this);

    //----------------------------------------------------------------------------------------------
    // UI components

    private ImageView connectStatusIcon;
    private TextView connectStatusText;
    private TextView lastSyncTimeText;
    private TextView firmwareVersionText;
    /**
     * Assigned only when onCreate finds a device, and refreshDeviceInfo never rewrites it.
     */
    TextView stepGoalText;

    //----------------------------------------------------------------------------------------------
    // Overrides: Activity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_device_detail);

        TextView tv = (TextView) findViewById(R.id.tv_device_detail_title);
        tv.setText(R.string.STRING_M3_1_CareWatch);
        
        TextView device_name = (TextView) findViewById(R.id.tv_device_detail_device_name);
        device_name.setText(R.string.STRING_M3_1_CareWatch);
        
        TextView device_desc = (TextView) findViewById(R.id.tv_device_detail_device_description);
        device_desc.setText(R.string.STRING_M3_1_CareWatch_WATCH);
        
        ImageView device_pic = (ImageView) findViewById(R.id.img_device_detail_device_picture);
        device_pic.setImageResource(R.drawable.bg_device_gw110i);
        
        connectStatusIcon = (ImageView) findViewById(R.id.img_device_detail_connect_status);
        connectStatusText = (TextView) findViewById(R.id.tv_device_detail_connect_status);

        // The initial state is read from the shared CareWatchConfig.profile; the status views are
        // looked up first so that updateConnectionStatus can draw it.
        connected = CareWatchConfig.profile.isConnected();
        updateConnectionStatus(connected);

       // Built in onCreate on the main thread, so it posts to the main looper; onResume posts
       // refreshRunnable on it, and onPause removes it from here.
       handler = new Handler();

        // Keeps the first stored record whose product line is "CareWatch" and deletes every later
        // match by MAC address; with no match the detail block below is skipped and selectedDevice
        // stays null.
        for (DeviceInfo device : RunUtils.deviceManager.getDeviceInfos()) {
            if (device.getProductLine().equals("CareWatch")) {
                if (selectedDevice == null) {
                    selectedDevice = device;
                } else {
                    RunUtils.deviceManager.deleteDeviceInfo(device.getMacAddress());
                }
            }
        }

        if (selectedDevice != null) {
            // Starts from an empty object so that invalid details JSON still leaves a usable
            // object, and optString then yields empty strings.
            JSONObject json = new JSONObject();
            try {
				json = new JSONObject(selectedDevice.getDetails());
			} catch (JSONException e1) {
			}
            
            // Drops any earlier binding before binding again, and swallows the exception raised
            // when none existed.
            try {
			unbindService(syncConnection);
            } catch (Exception e) {
			}
            // Only the MAC address is passed; this service receives no pairing payload.
            bindService(
                    new Intent(this, RunSyncServiceForCareWatch.class).putExtra("MacAddress", selectedDevice.getMacAddress()),
                    syncConnection,
                    Context.BIND_AUTO_CREATE);

            TextView tv2 = (TextView) findViewById(R.id.tv_device_detail_username);
            tv2.setText(RunUtils.userSettings.getUsername());

            TextView tv4 = (TextView) findViewById(R.id.tv_device_detail_lastsynctime);
            lastSyncTimeText = tv4;
            TextView tv5 = (TextView) findViewById(R.id.tv_device_detail_firmwareversion);
            firmwareVersionText = tv5;
            stepGoalText = (TextView) findViewById(R.id.tv_device_detail_stepgoal);

            LinearLayout ll3 = (LinearLayout) findViewById(R.id.ll_device_detail_pherhemeris);

            lastSyncTimeText.setText(RunUtils.formatDateTimeSeconds(selectedDevice.getLastSyncTime()));
            String fwVersion = json.optString("firmwareVersion");
            if (fwVersion.length() == 0) {
                fwVersion = "--";
            }
            firmwareVersionText.setText(fwVersion);

            // Shows the latest stored goal, or 10000 when none is stored; this value is shown as
            // stored, without the 1000..20000 clamp that sendStepGoal applies.
            int stepGoal = 10000;
            StepGoalRecord r2 = RunUtils.deviceManager.getLatestStepGoal();
            if(r2 != null) {

                stepGoal = r2.getStepGoal();
            }
            stepGoalText.setText( String.valueOf(stepGoal) );
            // INVISIBLE hides the ephemeris row but keeps its space in the layout.
            ll3.setVisibility(View.INVISIBLE);
        }

        // The cloud request is sent even without a device, and the receiver stays registered until
        // onDestroy.
        requestDeviceVersion();
        registerReceiver(dataReceiver, createIntentFilter());
        
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Close once the device has been removed, else keep refreshing
        if (pendingAction == RunUtils.DeviceCommand.deleteDevice) {
            finish();
        }
        else {
            // Removing before posting leaves a single pending refresh even when onResume runs
            // several times; the first refresh runs 2000 ms after resume.
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, refreshIntervalMs);
        }
    }

    @Override
    protected void onPause() {
        // Cancels the pending refresh so none runs while paused; onResume schedules it again.
        handler.removeCallbacks(refreshRunnable);
        super.onPause();
    }

    //----------------------------------------------------------------------------------------------

    private static IntentFilter createIntentFilter() {
        // The filter matches only this action string, with no data or category.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_DATA_AVAILABLE_CARE_WATCH");
        return filter;
    }

    /**
     * Built by a field initializer, so it already exists when onCreate registers it.
     */
    private BroadcastReceiver dataReceiver = new CareWatchDataReceiver(this);

    @Override
    protected void onDestroy() {
        try {
            // Swallows the exception for a receiver that is not registered.
            unregisterReceiver(dataReceiver);
        }
        catch (IllegalArgumentException e) {}

        // Unbinds the sync service. If onCreate never bound, because no CareWatch was found, this
        // call throws, and the catch swallows that.
        try {
            unbindService(syncConnection);
        }
        catch (IllegalArgumentException e) {}
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Chains the sync steps: OK from the introduction screen starts the sync, and OK from the
        // Bluetooth-enable request opens the introduction; any other code or a cancel ends there.
        if (requestCode == REQUEST_CODE_SYNC && resultCode == Activity.RESULT_OK) {
            startSync();
        }
        else if (requestCode == 0x2001 && resultCode == Activity.RESULT_OK) {
            startSyncIntroduction();
        }
    }

    /**
     * Show introduction screen before sync begins.
     */
    private void startSyncIntroduction() {
        Intent intent = new Intent(this, DeviceSyncIntroductionActivity.class)
                .putExtra("deviceName", getString(R.string.STRING_M3_1_CareWatch))
                .putExtra("switchToSyncMode", false);

        // Unlike the request sent for the 820i, this one passes switchToSyncMode as false, and the
        // result comes back under REQUEST_CODE_SYNC.
        startActivityForResult(intent, REQUEST_CODE_SYNC);
    }

    /**
     * Start syncing through the bound sync service.
     */
    private void startSync() {
            // Does nothing, not even the dialog, until syncTask is set; the progress dialog is
            // built once and cleared by showSyncResult.
            if (syncTask != null) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.STRING_M3_5_SYNC_ING));
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                }
                if (!isFinishing()) {
                    progressDialog.show();
                }
                syncing = true;
                // A new SyncStatusListener2 tied to this activity receives this run's progress.
                syncTask.startSync(this, new SyncStatusListener2(this));
            }
    }

    /**
     * Refresh device info like last sync time and firmware version.
     */
    final void refreshDeviceInfo() {

        // Reselects the record and deletes later duplicates; it rewrites only the last sync time
        // and firmware version, not the step goal, and relies on onCreate having assigned those
        // views.
        selectedDevice = null;
        for (DeviceInfo device : RunUtils.deviceManager.getDeviceInfos()) {
            if (device.getProductLine().equals("CareWatch")) {
                if (selectedDevice == null) {
                    selectedDevice = device;
                } else {
                    RunUtils.deviceManager.deleteDeviceInfo(device.getMacAddress());
                }
            }
        }

        if (selectedDevice != null) {
            JSONObject json = new JSONObject();
            try {
                json = new JSONObject(selectedDevice.getDetails());
            } catch (JSONException e2) {
            }

            lastSyncTimeText.setText(RunUtils.formatDateTimeSeconds(selectedDevice.getLastSyncTime()));
            String fwVersion = json.optString("firmwareVersion");
            if (fwVersion.length() == 0) {
                fwVersion = "--";
            }
            firmwareVersionText.setText(fwVersion);
        }
    }
    //----------------------------------------------------------------------------------------------
    // Events

    Runnable refreshRunnable = new CareWatchStatusPoller(this);

	int syncedCount = 0; 
	/**
	 * Builds an 8-byte write made of a fixed four-byte header followed by the goal in bytes 4..7.
	 * The goal is the latest stored record or 10000, clamped to 1000..20000, so 25000 is sent as
	 * 20000 and 500 as 1000.
	 */
	final void sendStepGoal() {
        byte[] byte_buff = new byte[8];;
        byte_buff[0] = 0x00;
        byte_buff[1] = 17;
        byte_buff[2] = 0x00;
        byte_buff[3] = 0x03;
        
        int step_goal = 10000;
        StepGoalRecord r2 = RunUtils.deviceManager.getLatestStepGoal();
        if(r2 != null) {

        	step_goal = r2.getStepGoal();
        }
        
        // keep the goal between 1000 and 20000 steps
        if(step_goal > 20000)
        	step_goal = 20000;
        if(step_goal < 1000)
        	step_goal = 1000;
        

        // Only indices 0..3 of the result are copied, so intToBytes must return at least four
        // bytes.
        byte[] goal = RunUtils.intToBytes(step_goal, ByteOrder.LITTLE_ENDIAN);
        
        byte_buff[4] = goal[0];
        byte_buff[5] = goal[1];
        byte_buff[6] = goal[2];
        byte_buff[7] = goal[3];
        
        // Writes through the shared CareWatchConfig.profile, the same object onCreate reads the
        // connection state from.
        CareWatchConfig.profile.writeData(byte_buff);
		
		// follow-up check after one second
    	delayHandler.postDelayed(pollRunnable,1000); 
	}
	
	/**
	 * Kept apart from handler, so onPause, which clears refreshRunnable only on handler, does not
	 * cancel this step-goal follow-up.
	 */
	Handler delayHandler = new Handler();
	Runnable pollRunnable = new StepsGoalNotSetRunnable(this);
	
	
    /**
     * Update the display of connection status.
     */
    final void updateConnectionStatus(boolean on) {
        // Does nothing if either view is missing; true shows the yes icon with the connected text,
        // and false shows the no icon with the disconnected text.
        if (connectStatusIcon != null && connectStatusText != null) {
            connectStatusIcon.setImageResource(on ? R.drawable.ic_yes : R.drawable.ic_no);
            connectStatusText.setText(on ? R.string.STRING_M3_1_CONN : R.string.STRING_M3_1_DISCONN);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Methods: helpers

    private void requestDeviceVersion() {
        // handleStatus ignores checkDeviceVersion, so this reply changes nothing unless
        // pendingAction changes before it arrives.
        pendingAction = RunUtils.DeviceCommand.checkDeviceVersion;
        RunUtils.startCloudSync(this, syncCallback);
    }

    /**
     * Cloud sync result listener.
     */
    com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback syncCallback = new CareWatchDetailCloudListener(this);

    /**
     * Show result of sync result.
     * @param isTimeout Offers sharing when something was synced
     * @param isSuccessful If the sync is successful
     */
    final void showSyncResult(boolean isSuccessful, boolean isTimeout) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        refreshDeviceInfo();
        if (syncing) {
            syncing = false;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);
        // A successful sync shows a fixed message; otherwise the message is a format string that
        // receives syncedCount.
        if (isSuccessful) {
            alertDialogBuilder.setMessage(getString(R.string.STRING_M3_5_SYNC_SUCCEDDFULLY_STEPS_DATA));
        } else {
            alertDialogBuilder.setMessage(
                    String.format(getString(R.string.STRING_M3_5_SYNC_MSG02_ANDROID), syncedCount));
        }

        alertDialogBuilder.setPositiveButton(getString(R.string.STRING_BUTTON_OK), new MyActivitiesClickListener3(this));
        // The share button appears only when isTimeout is true and syncedCount is non-zero.
        if (isTimeout && syncedCount != 0) {
            alertDialogBuilder.setNegativeButton(getString(R.string.STRING_M1_2_SHARE_FACEBOOK),
                    new FacebookShareClickListener3(this));
        }
        if (!isFinishing()) {
            alertDialogBuilder.show();
        }
    }

    /**
     * Handle the result from cloud. Will do the previous selected
     * operation according to {@link #pendingAction}.
     */
    final void handleStatus() {

        // deleteDevice closes the screen, listUserAccount reports an unsuccessful, non-shareable
        // result, and any other value does nothing.
        switch (pendingAction) {

            case deleteDevice:
                finish();
                break;
            case listUserAccount:
                showSyncResult(false, false);
                break;
            case checkDeviceVersion:
            default:
                break;
        }
    }
    /**
     * Opens a dialog with a number picker for the step goal, preset from the stored goal; saving
     * is left to StepGoalSaveListener2.
     */
    public void onSettingGoalClicked(View v) {
    	//首先取出佈局檔案，並得到其中的對話方塊元件
    	LinearLayout addStep = (LinearLayout)LayoutInflater.from(this)
    	.inflate(R.layout.picker_step,(LinearLayout)findViewById(R.id.picker_step_ll));
    	
       // Defaults to 10000 when no goal record is stored.
       int stepGoal = 10000;
       int stepTemp;
       StepGoalRecord r2 = RunUtils.deviceManager.getLatestStepGoal();
       if(r2 != null) {
           stepGoal = r2.getStepGoal();
       }
       
       // The picker works in thousands and truncates: 10000 gives 10 and 12500 gives 12, and its
       // range of 1..20 matches sendStepGoal's clamp of 1000..20000.
       stepTemp =stepGoal/1000;
       NumberPicker stepPicker = (NumberPicker)addStep.findViewById(R.id.np_step);
       stepPicker.setMaxValue(20);
       stepPicker.setMinValue(1);
       // The labels replace the raw numbers, so the array needs at least twenty entries, one for
       // each value from 1 to 20.
       String[] stearray = getResources().getStringArray(R.array.string_ids_array_steps);
       stepPicker.setDisplayedValues(stearray);
	   stepPicker.setValue(stepTemp);
       
	   
	    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	    //设置对话框的按钮
	    DialogInterface.OnClickListener okClick = new StepGoalSaveListener2(this,addStep); 
	    // The listener receives the inflated layout that holds the picker.
	    dialog.setPositiveButton(R.string.STRING_M5_OK, okClick);
	    
	    //将佈局檔案添加到對話方塊中
	    addStep.setGravity(Gravity.CENTER_HORIZONTAL);
	    dialog.setView(addStep);
	    // The dialog is not shown while the activity is finishing.
	    if (!isFinishing()){
	    	dialog.show();
	    }
    	
    	
    }

    public void onSettingNotificationClicked(View v) {
        // Opens the notification settings with deviceName "CareWatch".
        startActivity(new Intent().setClass(this, NotificationSetting.class).putExtra("deviceName", "CareWatch"));
    }
    
    public void onPherhemerisClicked(View v) {
    }


    public void onSyncClicked(View v) {
        // A missing or disabled adapter triggers the system enable request, and an OK answer to it
        // continues in onActivityResult under 0x2001.
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            startSyncIntroduction();
        }
        else {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0x2001);
        }
    }

    public void onRemoveDeviceClicked(View v) {
        if (!isFinishing()) {
            // OK hands the unpairing to CareWatchUnpairListener, while NO only closes the dialog.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.STRING_M3_3_REMOVE_DEVICE_MSG)
                    .setNegativeButton(R.string.STRING_BUTTON_NO, null)
                    .setPositiveButton(R.string.STRING_BUTTON_OK, new CareWatchUnpairListener(this)).show();

        }
    }

    public void onBackClicked(View v) {
        onBackPressed();
    }
    
    private int loopSyncCount = 0;
    /**
     * With no sync in progress, clicks raise loopSyncCount until it reaches 21; the next click, or
     * any click once RunUtils.syncInProgress is true, sets that flag and shows the toast.
     */
    public void onEnableLoopSyncClicked(View view) {
    	if ((RunUtils.syncInProgress == false) && (loopSyncCount <= 20)) loopSyncCount++;
    	else {
    		RunUtils.syncInProgress = true;
    		Toast toast = Toast.makeText(getApplicationContext(), "Enable Loop Sync", Toast.LENGTH_SHORT);
    		toast.show();
    	}    		
    }
    //----------------------------------------------------------------------------------------------
}
