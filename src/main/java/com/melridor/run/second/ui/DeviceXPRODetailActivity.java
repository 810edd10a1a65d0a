/*
 * Shows the one registered XPRO watch, binds RunSyncServiceForXPRO to it, and drives syncing and
 * step goal changes. onCreate keeps the first device whose product line is GoWatchXPRO and deletes
 * any others. It then fills labels from that device's stored details, starts a cloud check through
 * syncListener and registers dataReceiver for watch data. Sync runs as a chain of activity
 * results: onSyncClicked asks to enable Bluetooth if needed (request 8193), then opens
 * DeviceSyncIntroductionActivity (REQUEST_SYNC_INTRO), and only an OK from it calls startSync. The
 * helper classes built with this activity can reach its package-private fields such as syncState,
 * syncOperation, syncCount and syncing; showSyncResult closes the progress dialog, re-reads device
 * info and shows the outcome.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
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
import com.melridor.run.second.ble.gatt.XProConfig;
import com.melridor.run.second.ble.sync.RunSyncServiceForXPRO;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.data.StepGoalRecord;
import com.melridor.run.second.ui.data.ProgressDialogHelper;
import com.melridor.run.second.util.RunUtils;

import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceXPRODetailActivity extends Activity {
    /**
     * Request code for DeviceSyncIntroductionActivity; onActivityResult starts the sync only for
     * this code together with RESULT_OK.
     */
    private static final int REQUEST_SYNC_INTRO = 2718;

    private ImageView connectIcon;
    private TextView connectText;

    /**
     * startSync returns without doing anything while this is null.
     */
    RunSyncServiceForXPRO.SyncOperation syncOperation;

    TextView stepGoalView;
    private TextView lastSyncView;
    private TextView firmwareView;

    /**
     * Starts as checkDeviceVersion and registerSyncCallback resets it to that. When it is
     * deleteDevice, onResume finishes the activity, and handleBackState reacts to deleteDevice and
     * listUserAccount.
     */
    RunUtils.DeviceCommand syncState = RunUtils.DeviceCommand.checkDeviceVersion;

    ProgressDialogHelper statusCallback = new ProgressDialogHelper(this);

    DeviceInfo watchDevice = null;
    Handler pollHandler;
    /**
     * Built lazily by startSync and nulled by showSyncResult, so each sync after a finished one
     * gets a fresh dialog.
     */
    ProgressDialog syncDialog = null;
    boolean syncing = false;
    boolean syncRequested = false;
    private ServiceConnection serviceConnection = new XproServiceConnection(this);
    /**
     * Delay before pollTask runs after each onResume.
     */
    private final int pollIntervalMs = 2000;
    boolean connected = false;
    Runnable pollTask = new XproConnectionPoller(this);
    private BroadcastReceiver dataReceiver = new DeviceXPROBroadcastReceiver(this);

    /**
     * Formatted into the failure message, and must be non-zero for showSyncResult to add the share
     * button.
     */
    int syncCount = 0;
    com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback syncListener = new CloudActionCallback(this);

    Handler callbackHandler = new FirmwareMessageHandler(this);
    Handler delayHandler = new Handler();
    /**
     * Posted on delayHandler one second after each step goal write in sendStepGoal.
     */
    Runnable commandTask = new ShowGoalNotSetRunnable(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keeps the screen on for as long as this window is shown, including during a sync.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_device_detail);

        ((TextView)findViewById(R.id.tv_device_detail_title)).setText(R.string.STRING_M3_1_XPRO);
        ((TextView)findViewById(R.id.tv_device_detail_device_name)).setText(R.string.STRING_M3_1_XPRO);
        ((TextView)findViewById(R.id.tv_device_detail_device_description)).setText(R.string.STRING_M3_1_XPRO_WATCH);
        ((ImageView)findViewById(R.id.img_device_detail_device_picture)).setImageResource(R.drawable.bg_device_xpro);

        connectIcon = (ImageView)findViewById(R.id.img_device_detail_connect_status);
        connectText = (TextView)findViewById(R.id.tv_device_detail_connect_status);

        // The initial connection icon and text come from the profile's current state;
        // updateConnectState needs the two views found just above.
        connected = XProConfig.profile.isConnected();
        updateConnectState(connected);

        pollHandler = new Handler();

        // Keeps the first GoWatchXPRO device as watchDevice and deletes each later one by MAC
        // address, so at most one XPRO stays registered.
        for (DeviceInfo device : RunUtils.deviceManager.getDeviceInfos())
        {
            if (device.getProductLine().equals("GoWatchXPRO"))
            {
                if (watchDevice == null)
                {
                    watchDevice = device;
                }
                else
                {
                    RunUtils.deviceManager.deleteDeviceInfo(device.getMacAddress());
                }
            }
        }

        if (watchDevice != null)
        {
            // An empty object stays in place when the stored details are not valid JSON, so
            // optString below yields an empty string and the firmware label shows --.
            JSONObject info = new JSONObject();

            try
            {
                info = new JSONObject(watchDevice.getDetails());
            }
            catch (JSONException ex)
            {
            }

            // bind to service
            try
            {
                // Unbinding first avoids a second binding through the same connection; the
                // exception thrown when nothing was bound is ignored.
                unbindService(serviceConnection);
            }
            catch (Exception ex)
            {
            }
            // The service learns which watch to use from the MacAddress extra and is created on
            // bind if needed.
            bindService(new Intent(this, RunSyncServiceForXPRO.class).putExtra("MacAddress", watchDevice
                    .getMacAddress()), serviceConnection, BIND_AUTO_CREATE);

            // device information views
            ((TextView)findViewById(R.id.tv_device_detail_username)).setText(RunUtils.userSettings.getUsername());

            lastSyncView = (TextView)findViewById(R.id.tv_device_detail_lastsynctime);
            firmwareView = (TextView)findViewById(R.id.tv_device_detail_firmwareversion);
            stepGoalView = (TextView)findViewById(R.id.tv_device_detail_stepgoal);

            lastSyncView.setText(RunUtils.formatDateTimeSeconds(watchDevice.getLastSyncTime()));

            String fwVersion = info.optString("firmwareVersion");
            firmwareView.setText(fwVersion.length() == 0 ? "--" : fwVersion);

            StepGoalRecord goal = RunUtils.deviceManager.getLatestStepGoal();
            // Without a stored step goal, 10000 is shown, the same default used by sendStepGoal
            // and the goal picker.
            int stepValue = (goal != null) ? goal.getStepGoal() : 10000;
            stepGoalView.setText(String.valueOf(stepValue));

            // hide ephemeris row
            LinearLayout pharhemisRow = (LinearLayout)findViewById(R.id.ll_device_detail_pherhemeris);
            // This watch shows no ephemeris row.
            pharhemisRow.setVisibility(View.GONE);
        }

        // reset state and start the cloud check
        registerSyncCallback();
        // listen for data from the watch
        registerReceiver(dataReceiver, buildSyncFilter());
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Once syncState has become deleteDevice, returning to this screen closes it.
        if (syncState == RunUtils.DeviceCommand.deleteDevice)
        {
            finish();
        }
        else
        {
            // Removing any pending run before posting keeps at most one pollTask queued from here;
            // onPause removes it again.
            pollHandler.removeCallbacks(pollTask);
            pollHandler.postDelayed(pollTask, pollIntervalMs);
        }
    }

    @Override
    protected void onPause()
    {
        pollHandler.removeCallbacks(pollTask);

        super.onPause();
    }

    private static IntentFilter buildSyncFilter()
    {
        IntentFilter filter = new IntentFilter();

        // The receiver is registered for this single action string.
        filter.addAction("ACTION_DATA_AVAILABLE_X_PRO");

        return filter;
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // Both calls are wrapped because unregisterReceiver and unbindService throw
            // IllegalArgumentException when nothing is registered or bound.
            unregisterReceiver(dataReceiver);
        }
        catch (IllegalArgumentException ex)
        {
        }
        // the service is only bound when a watch is registered
        try
        {
            unbindService(serviceConnection);
        }
        catch (IllegalArgumentException ex)
        {
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled Bluetooth request or a cancelled introduction matches neither branch, so the
        // chain stops there and no sync starts.
        if (requestCode == REQUEST_SYNC_INTRO && resultCode == RESULT_OK)
        {
            startSync();
        }
        else if (requestCode == 8193 && resultCode == RESULT_OK)
        {
            openSyncIntro();
        }
    }

    private void openSyncIntro()
    {
        // switchToSyncMode carries needsFirmwareUpdate: true opens the introduction at its
        // instructions step, false at its confirm step.
        Intent intent = new Intent(DeviceXPRODetailActivity.this, DeviceSyncIntroductionActivity.class)
                .putExtra("deviceName", getString(R.string.STRING_M3_1_XPRO))
                .putExtra("switchToSyncMode", needsFirmwareUpdate());
        startActivityForResult(intent, REQUEST_SYNC_INTRO);
    }

    /**
     * Compares the firmware label as plain text, character by character. For 1.01.09 against
     * 1.02.01 the first difference is at the fourth character, 1 before 2, so it returns true,
     * while 1.02.01 itself returns false. With no registered watch the view is never assigned,
     * which also gives true.
     */
    final boolean needsFirmwareUpdate()
    {
        // true if the firmware version view is not initialized,
        // the firmware version is unavailable
        // or the firmware version is older than 1.02.01
        return (firmwareView == null
                || firmwareView.getText().toString().equals("--")
                || firmwareView.getText().toString().compareTo("1.02.01") < 0);
    }

    private void startSync()
    {
        // Nothing happens, and no dialog is shown, until syncOperation has been set.
        if (syncOperation == null)
        {
            return;
        }

        if (syncDialog == null)
        {
            syncDialog = new ProgressDialog(this);
            syncDialog.setMessage(getString(R.string.STRING_M3_5_SYNC_ING));
            syncDialog.setCancelable(false);
            syncDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        // On a finishing activity the dialog is not shown, but syncing is still flagged and the
        // operation is still started.
        if (!isFinishing())
        {
            syncDialog.show();
        }

        syncing = true;

        // Progress and completion come back through SyncEventListener, which receives this
        // activity.
        syncOperation.startSync(DeviceXPRODetailActivity.this, new SyncEventListener(this));
    }

    final void refreshDeviceInfo()
    {
        // Cleared first, so if no XPRO device remains, watchDevice stays null and the labels are
        // left unchanged.
        this.watchDevice = null;

        for (DeviceInfo device : RunUtils.deviceManager.getDeviceInfos())
        {
            if (device.getProductLine().equals("GoWatchXPRO"))
            {
                if (this.watchDevice == null)
                {
                    this.watchDevice = device;
                }
                else
                {
                    RunUtils.deviceManager.deleteDeviceInfo(device.getMacAddress());
                }
            }
        }

        if (this.watchDevice != null)
        {
            JSONObject info = new JSONObject();
            try
            {
                info = new JSONObject(watchDevice.getDetails());
            }
            catch (JSONException ex)
            {
            }
            // lastSyncView and firmwareView are only assigned in onCreate when a watch was
            // registered then; the step goal label is not refreshed here.
            lastSyncView.setText(RunUtils.formatDateTimeSeconds(watchDevice.getLastSyncTime()));
            String fwVersion = info.optString("firmwareVersion");
            firmwareView.setText(fwVersion.length() == 0 ? "--" : fwVersion);
        }
    }

    final void sendStepGoal()
    {
        int maxStepGoal = 20000;
        int minStepGoal = 1000;

        // to not allow the user to set the step goal below 1,000 or above 20,000
        byte[] operation_code = new byte[8];
        // command header, the goal value follows in bytes 4..7
        operation_code[0] = 0x00;
        operation_code[1] = 0x11;
        operation_code[2] = 0x00;

        int stepSystemReaded = 0;
        int stepSystemSet = 0;
        operation_code[3] = (byte)0x03;
        StepGoalRecord step = RunUtils.deviceManager.getLatestStepGoal();
        if (step != null)
        {
            stepSystemReaded = step.getStepGoal();
        }
        else
        {
            stepSystemReaded = 10000;
        }

        // Clamped to 1000..20000: a stored 25000 becomes 20000, a stored 500 becomes 1000, and
        // with no stored goal 10000 is sent.
        if (stepSystemReaded > maxStepGoal)
        {
            stepSystemSet = maxStepGoal;
        }
        else
        {
            stepSystemSet = stepSystemReaded;
        }

        if (stepSystemSet < minStepGoal)
        {
            stepSystemSet = minStepGoal;
        }
        // With little-endian order, 20000 (0x4E20) fills bytes 4 to 7 as 20 4E 00 00; the copy
        // loop fits the array only if intToBytes returns at most four bytes.
        byte[] dataArray = RunUtils.intToBytes(stepSystemSet, ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < dataArray.length; i++)
        {
            operation_code[4 + i] = (byte)dataArray[i];
        }

        // The command is written through the shared XProConfig profile, and commandTask runs one
        // second later unless it is first removed from delayHandler.
        XProConfig.profile.writeData(operation_code);
        delayHandler.postDelayed(commandTask, 1000);
    }

    final void updateConnectState(boolean connected)
    {
        // Does nothing until both status views have been found in onCreate.
        if (connectIcon != null && connectText != null)
        {
            connectIcon.setImageResource(connected ? R.drawable.ic_yes : R.drawable.ic_no);
            connectText.setText(connected ? R.string.STRING_M3_1_CONN : R.string.STRING_M3_1_DISCONN);
        }
    }

    private void registerSyncCallback()
    {
        // Reset before the cloud check, so the callbacks start from checkDeviceVersion.
        syncState = RunUtils.DeviceCommand.checkDeviceVersion;
        RunUtils.startCloudSync(this, syncListener);
    }

    /**
     * showSuccess picks the message and showShare allows the share button; handleBackState calls
     * this with both false.
     */
    final void showSyncResult(boolean showSuccess, boolean showShare)
    {
        // close progress dialog
        if (syncDialog != null)
        {
            // Nulled after dismissing so the next startSync builds a new dialog.
            syncDialog.dismiss();
            syncDialog = null;
        }

        // after sync complete, refresh device info and ui labels
        refreshDeviceInfo();

        if (syncing)
        {
            syncing = false;
        }

        // build alert dialog
        Builder alertBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so it closes only through a button, and OK is handled by
        // FinishToMyActivitiesClickListener.
        alertBuilder.setCancelable(false);
        int stringSyncMsgResource = showSuccess
                ? R.string.STRING_M3_5_SYNC_SUCCEDDFULLY_STEPS_DATA : R.string.STRING_M3_5_SYNC_MSG02_ANDROID;
        String stepSyncText = getString(stringSyncMsgResource);
        // Only the failure text is formatted, with syncCount; the success text is used as is.
        String msg = !showSuccess ? String.format(stepSyncText, syncCount) : stepSyncText;

        alertBuilder.setMessage(msg);

        alertBuilder.setPositiveButton(getString(R.string.STRING_BUTTON_OK),
                new FinishToMyActivitiesClickListener(this));

        // Share appears only when the caller allows it and syncCount is non-zero.
        if (showShare && syncCount != 0)
        {
            alertBuilder.setNegativeButton(getString(R.string.STRING_M1_2_SHARE_FACEBOOK),
                    new FacebookShareClickListener4(this));
        }

        if (!isFinishing())
        {
            alertBuilder.show();
        }
    }

    final void handleBackState()
    {
        // Only deleteDevice and listUserAccount do anything; other states are ignored.
        switch (syncState)
        {
            case deleteDevice:
                finish();
                break;
            case listUserAccount:
                // show the sync result dialog
                showSyncResult(false, false);
                break;
        }
    }

    public void onSettingGoalClicked(View v)
    {
        LinearLayout dialogView = (LinearLayout)LayoutInflater.from(this)
                .inflate(R.layout.picker_step, (LinearLayout)findViewById(R.id.picker_step_ll));
        StepGoalRecord step = RunUtils.deviceManager.getLatestStepGoal();
        // Defaults to 10000 when no goal is stored.
        int stepGoal = (step != null) ? step.getStepGoal() : 10000;

        NumberPicker picker = (NumberPicker)dialogView.findViewById(R.id.np_step);
        // A picker value n stands for n thousand steps, from 1 to 20; the string array supplies
        // the labels shown and needs at least 20 entries to cover that range.
        picker.setMaxValue(20);
        picker.setMinValue(1);
        String[] stepValueArray = getResources().getStringArray(R.array.string_ids_array_steps);
        picker.setDisplayedValues(stepValueArray);
        // Integer division drops the remainder, so a stored 12500 selects 12.
        picker.setValue((int)stepGoal / 1000);

        Builder dialogBuilder = new AlertDialog.Builder(this);
        // StepGoalClickListener handles the chosen value and receives this activity and the
        // picker's layout.
        dialogBuilder.setPositiveButton(R.string.STRING_M5_OK, new StepGoalClickListener(this, dialogView));

        dialogView.setGravity(Gravity.CENTER_HORIZONTAL);
        dialogBuilder.setView(dialogView);

        if (!isFinishing())
        {
            dialogBuilder.show();
        }
    }

    public void onSettingNotificationClicked(View v)
    {
        // The notification screen gets the product line GoWatchXPRO as deviceName, not the display
        // name.
        startActivity(new Intent().setClass(this, NotificationSetting.class).putExtra("deviceName", "GoWatchXPRO"));
    }

    public void onPherhemerisClicked(View v)
    {
    }

    public void onSyncClicked(View v)
    {
        BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        // When there is no adapter or Bluetooth is off, the system enable request comes first, and
        // an OK for request 8193 continues to openSyncIntro.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
        {
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, 8193);
        }
        else
        {
            openSyncIntro();
        }
    }

    public void onRemoveDeviceClicked(View v)
    {
        if (!isFinishing())
        {
            // No just closes the dialog; OK runs XproUnpairClickListener.
            new AlertDialog.Builder(this).setMessage(R.string.STRING_M3_3_REMOVE_DEVICE_MSG)
                    .setNegativeButton(R.string.STRING_BUTTON_NO, null)
                    .setPositiveButton(R.string.STRING_BUTTON_OK, new XproUnpairClickListener(this)).show();
        }
    }

    public void onBackClicked(View v)
    {
        onBackPressed();
    }

    /**
     * Counts taps on the loop sync control; nothing here resets it.
     */
    private int loopSyncCount = 0;

    public void onEnableLoopSyncClicked(View v)
    {
        // Tap 22 is the first to see a count above 20, since taps 1 to 21 raise it to 21. From
        // then on, or whenever the global flag is already set, each tap sets
        // RunUtils.syncInProgress and shows the toast.
        if (RunUtils.syncInProgress || loopSyncCount > 20)
        {
            RunUtils.syncInProgress = true;
            Toast.makeText(getApplicationContext(), "Enable Loop Sync", Toast.LENGTH_SHORT).show();
        }
        else
        {
            loopSyncCount++;
        }
    }
}
