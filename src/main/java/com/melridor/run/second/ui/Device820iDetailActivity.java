/*
 * Shows the detail screen for the one stored "GoWatch820i" device and drives its sync. onCreate
 * keeps the first stored record of that product line and deletes the rest, then decodes its JSON
 * details. It builds an 11-byte pairing payload, binds RunSyncServiceFor820i with the MAC address
 * and that payload, fills in the user name, last sync time and firmware version, and asks the
 * cloud for the device version. A sync tap passes through an optional Bluetooth-enable request and
 * an introduction screen, and their OK results chain through onActivityResult into startSync.
 * Cloud replies reach handleStatus, which acts on whatever pendingAction holds at that moment.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melridor.run.second.R;
import com.melridor.run.second.ble.sync.RunSyncServiceFor820i;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.ui.data.ProgressDialogHelper;
import com.melridor.run.second.util.RunUtils;

import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class Device820iDetailActivity extends Activity{

    /**
     * Request code for the introduction screen; an OK result under it starts the real sync, while
     * 0x2001 marks the Bluetooth-enable request.
     */
    private static final int REQUEST_CODE_SYNC = 2718;
    /**
     * Decides what handleStatus does when a cloud reply arrives; it starts as checkDeviceVersion,
     * which handleStatus ignores, and onResume closes the screen whenever it equals deleteDevice.
     */
    RunUtils.DeviceCommand      pendingAction = RunUtils.DeviceCommand.checkDeviceVersion;
    ProgressDialogHelper        deviceHelper = new ProgressDialogHelper(this);

    /**
     * The selected custom device to be shown.
     */
    DeviceInfo                  selectedDevice = null;
    /**
     * Current in-progress progress dialog.
     */
    ProgressDialog              progressDialog = null;

    private TextView lastSyncTimeText;
    private TextView firmwareVersionText;
    /**
     * Binder of the sync service; startSync does nothing at all while this is null.
     */
    RunSyncServiceFor820i.SyncBinder syncTask;
    /**
     * Set to true by startSync and cleared again by showSyncResult.
     */
    boolean syncing = false;
    AlertDialog alertDialog = null;
    ProgressBar progressBar = null;
    TextView statusText = null;
    TextView subtitleText = null;
    CheckBox checkBox = null;
    Button actionButton = null;
    
    private ServiceConnection syncConnection = new Device820iServiceConnection(this);
    /**
     * Number filled into the sync result message; when it is non-zero and showSyncResult's flag is
     * true, a share button is added.
     */
    int syncedCount = 0;
    com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback syncCallback = new Device820iActionCallback(this);
    Handler uiHandler = new Device820iMessageHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_device_detail);

        TextView tv = (TextView) findViewById(R.id.tv_device_detail_title);
        tv.setText(R.string.STRING_M3_1_820i);
        
        TextView device_name = (TextView) findViewById(R.id.tv_device_detail_device_name);
        device_name.setText(R.string.STRING_M3_1_820i);
        
        TextView device_desc = (TextView) findViewById(R.id.tv_device_detail_device_description);
        device_desc.setText(R.string.STRING_M3_1_WATCH);
        
        ImageView device_pic = (ImageView) findViewById(R.id.img_device_detail_device_picture);
        device_pic.setImageResource(R.drawable.bg_device_820i);
       

		ImageView connectIcon = (ImageView) findViewById(R.id.img_device_detail_connect_status);
        TextView connectText = (TextView) findViewById(R.id.tv_device_detail_connect_status);
        
        // The connection status row stays hidden on this screen and is never updated here.
        connectIcon.setVisibility(View.GONE);
        connectText.setVisibility(View.GONE);
       // Keeps the first stored device whose product line is "GoWatch820i" and deletes every later
       // match by MAC address, so at most one such record survives; with no match selectedDevice
       // stays null and the whole block below is skipped.
       for (DeviceInfo device : RunUtils.deviceManager.getDeviceInfos()) {
            if (device.getProductLine().equals("GoWatch820i")) {
                if (selectedDevice == null) {
                    selectedDevice = device;
                } else {
                    RunUtils.deviceManager.deleteDeviceInfo(device.getMacAddress());
                }
            }
        }

        if (selectedDevice != null) {
            
        	
            // Starts from an empty object so that details which are not valid JSON still leave a
            // usable object, and the optString lookups below then yield empty strings.
            JSONObject json = new JSONObject();
            try {
                json = new JSONObject(selectedDevice.getDetails());
            } catch (JSONException e1) {
            }
            
            // pairing payload: header, pair time, four pair code digits
            byte[] pairing = new byte[11];
            pairing[0] = 0;
            pairing[1] = 1;
            pairing[2] = 1;
            // pairTime must be a decimal integer string: a missing key gives "" from optString,
            // and Integer.valueOf then throws NumberFormatException, which nothing here catches.
            byte[] pairingTime = RunUtils.intToBytes((int) Integer.valueOf( json.optString("pairTime") ), ByteOrder.LITTLE_ENDIAN);
            // Copies the time bytes into pairing[3] onward; the array leaves exactly four slots, 3
            // to 6, before the pair code digits begin at index 7.
            for (int z = 0; z < pairingTime.length; z++) {
                pairing[3 + z] = pairingTime[z];
            }
            String str;
            // pairCode needs at least four characters, each a decimal digit; each becomes one byte
            // holding its numeric value, so "0427" puts 0, 4, 2, 7 into pairing[7..10], and a
            // shorter or non-numeric code throws.
            str = json.optString("pairCode")  ;
            
            int len = str.length();
            pairing[7] = (byte) Integer.parseInt((String) str.substring(0,1));
            pairing[8] = (byte) Integer.parseInt((String) str.substring(1,2));
            pairing[9] = (byte) Integer.parseInt(str.substring(2,3));
            pairing[10] = (byte) Integer.parseInt(str.substring(3,4));
            
            // Drops any earlier binding before binding again; the exception raised when the
            // connection was never bound is swallowed.
            try {
			unbindService(syncConnection);
            } catch (Exception e) {
			}
            // BIND_AUTO_CREATE creates the service if needed; the MAC address and the pairing
            // payload travel as the extras "MacAddress" and "withPairingCode".
            bindService(
                    new Intent(this, RunSyncServiceFor820i.class).putExtra("MacAddress", selectedDevice.getMacAddress())
                            .putExtra("withPairingCode", pairing),
                    syncConnection,
                    Context.BIND_AUTO_CREATE);

            TextView tv2 = (TextView) findViewById(R.id.tv_device_detail_username);
            tv2.setText(RunUtils.userSettings.getUsername());


            // These two views are the only ones refreshDeviceInfo writes later, and they are
            // assigned only on this path, where a device was found.
            TextView tv4 = (TextView) findViewById(R.id.tv_device_detail_lastsynctime);
            lastSyncTimeText = tv4;
            TextView tv5 = (TextView) findViewById(R.id.tv_device_detail_firmwareversion);
            firmwareVersionText = tv5;

            ((LinearLayout) findViewById(R.id.ll_device_detail_setgoal)).setVisibility(View.GONE);
            LinearLayout ll_pherhemeris = (LinearLayout) findViewById(R.id.ll_device_detail_pherhemeris);
            LinearLayout ll_notification = (LinearLayout) findViewById(R.id.ll_device_detail_notification);
           
            ll_notification.setVisibility(View.GONE);
            
            lastSyncTimeText.setText(RunUtils.formatDateTimeSeconds(selectedDevice.getLastSyncTime()));
            // An empty or absent firmwareVersion is shown as "--".
            String fwVersion = json.optString("firmwareVersion");
            if (fwVersion.length() == 0) {
                fwVersion = "--";
            }
            firmwareVersionText.setText(fwVersion);
            LinearLayout ll_set_gola    = (LinearLayout) findViewById(R.id.ll_device_detail_setgoal);
            ll_set_gola.setVisibility(View.GONE);
        ll_pherhemeris.setVisibility(View.GONE);      
        }
       // Runs even when no device was found, so creating the screen always sends the cloud
       // request.
       requestDeviceVersion();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Close once the device has been removed
        if (pendingAction == RunUtils.DeviceCommand.deleteDevice) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // If onCreate never bound, because no device was found, this call throws, and the catch
        // swallows that.
        try {
            unbindService(syncConnection);
        } catch (IllegalArgumentException e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Chains the sync steps: OK from the introduction screen starts the sync, and OK from the
        // Bluetooth-enable request sent by onSyncClicked opens the introduction; any other code or
        // a cancel ends the chain.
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
                .putExtra("deviceName", getString(R.string.STRING_M3_1_820i))
                .putExtra("switchToSyncMode", true);

        // Its result comes back to onActivityResult under REQUEST_CODE_SYNC.
        startActivityForResult(intent, REQUEST_CODE_SYNC);
    }

    /**
     * Start syncing through the bound sync service.
     */
    private void startSync() {
            // Until syncTask is set, not even the progress dialog appears. The dialog is built
            // once and reused; showSyncResult dismisses it and clears the field, so the next sync
            // builds a fresh one.
            if (syncTask != null) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.STRING_M3_5_SYNC_ING));
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                }
                // The dialog is not shown while the activity is finishing, since its window is
                // going away.
                if (!isFinishing()) {
                    progressDialog.show();
                }
                syncing = true;
                // A new SyncStatusHandler tied to this activity receives the progress of this run.
                syncTask.startSync(this, new SyncStatusHandler(this));
            }
    }

    /**
     * Refresh device info like last sync time and firmware version.
     */
    final void refreshDeviceInfo() {
        // Repeats onCreate's selection, so duplicates stored since then are deleted too; if the
        // record is gone, selectedDevice becomes null and both texts keep their old values.
        selectedDevice = null;
        for (DeviceInfo device : RunUtils.deviceManager.getDeviceInfos()) {
            if (device.getProductLine().equals("GoWatch820i")) {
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

            // Relies on onCreate having found a device, since only then were lastSyncTimeText and
            // firmwareVersionText assigned.
            lastSyncTimeText.setText(RunUtils.formatDateTimeSeconds(selectedDevice.getLastSyncTime()));
            String fwVersion = json.optString("firmwareVersion");
            if (fwVersion.length() == 0) {
                fwVersion = "--";
            }
            firmwareVersionText.setText(fwVersion);
        }
    }

    private void requestDeviceVersion() {
        // handleStatus ignores checkDeviceVersion, so the reply to this request changes nothing on
        // screen unless pendingAction has changed before the reply arrives.
        pendingAction = RunUtils.DeviceCommand.checkDeviceVersion;
        RunUtils.startCloudSync(this, syncCallback);
    }

    private int loopSyncCount = 0;
    /**
     * While no sync is in progress, the first 21 clicks raise loopSyncCount from 0 to 21, and the
     * 22nd click sets RunUtils.syncInProgress and shows the toast; once that flag is true, every
     * later click shows the toast again.
     */
    public void onEnableLoopSyncClicked(View view) {
    	if ((RunUtils.syncInProgress == false) && (loopSyncCount <= 20)) loopSyncCount++;
    	else {
    		RunUtils.syncInProgress = true;
    		Toast toast = Toast.makeText(getApplicationContext(), "Enable Loop Sync", Toast.LENGTH_SHORT);
    		toast.show();
    	}    		
    }
    	
    
    /**
     * Show result of sync result.
     *
     * @param timedOut Offers sharing when something was synced
     */
    final void showSyncResult(boolean timedOut) {
        // Dismisses and clears the progress dialog so that startSync builds a new one next time,
        // then reloads the device info so the result dialog appears over the updated last sync
        // time.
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
        // The localized message is a format string that receives syncedCount.
        alertDialogBuilder.setMessage(
                String.format(getString(R.string.STRING_M3_5_SYNC_MSG02_ANDROID), syncedCount));

        alertDialogBuilder.setPositiveButton(getString(R.string.STRING_BUTTON_OK), new ActivitiesNavListener(this));
        // The share button appears only when the flag is true and syncedCount is non-zero; with
        // nothing synced, only OK is offered.
        if (timedOut && syncedCount != 0) {
            alertDialogBuilder.setNegativeButton(getString(R.string.STRING_M1_2_SHARE_FACEBOOK),
                    new FacebookShareListener(this));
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

        // deleteDevice closes the screen, listUserAccount shows the sync result without the share
        // option, and checkDeviceVersion or any other value does nothing.
        switch (pendingAction) {
            case deleteDevice:
                finish();
                break;
            case listUserAccount:
                showSyncResult(false);
                break;
            case checkDeviceVersion:
            default:
                break;
        }
    }

    public void onSettingGoalClicked(View v) {
           }
    public void onSettingNotificationClicked(View v) {
        }
    
    /**
     * Opens the ephemeris screen with isComeFromPairing false; onCreate hides its row when a
     * device exists.
     */
    public void onPherhemerisClicked(View v) {
    	Intent intent = new Intent(this, Ephemerisfor820IActivitry.class)
    	 	.putExtra("isComeFromPairing",false)
         	.putExtra("deviceName", getString(R.string.STRING_M3_1_820i));
    	startActivity(intent);
    
    }


    public void onSyncClicked(View v) {
        // A missing adapter or one that is switched off leads to the system enable request, and an
        // OK answer to it continues in onActivityResult under 0x2001.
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
            // OK hands the removal to DeleteDeviceListener, while NO only closes the dialog.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.STRING_M3_3_REMOVE_DEVICE_MSG)
                    .setNegativeButton(R.string.STRING_BUTTON_NO, null)
                    .setPositiveButton(R.string.STRING_BUTTON_OK, new DeleteDeviceListener(this)).show();
        }
    }

    public void onBackClicked(View v) {
        onBackPressed();
    }


}
