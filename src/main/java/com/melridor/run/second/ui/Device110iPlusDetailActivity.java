/*
 * Shows the one registered 110i Plus watch: link state, last sync time, firmware version and step
 * goal, and runs the sync, goal, notification and removal actions. onCreate keeps the first stored
 * GoWatch110iPlus record, binds RunSyncServiceFor110iPlus with its MAC address, starts a cloud
 * request and listens for ACTION_DATA_AVAILABLE_110i_PLUS. A sync runs onSyncClicked, then the
 * Bluetooth enable request if needed, then the introduction screen, then startSyncAfterPermission,
 * and ends in onSyncFinished. Helper objects built with this activity receive it as their owner,
 * and fields such as syncService and syncCount are read here but set outside these methods.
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
import com.melridor.run.second.ble.gatt.Watch110iPlusConfig;
import com.melridor.run.second.ble.sync.RunSyncServiceFor110iPlus;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.data.StepGoalRecord;
import com.melridor.run.second.ui.data.ProgressDialogHelper;
import com.melridor.run.second.util.RunUtils;

import java.nio.ByteOrder;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class Device110iPlusDetailActivity extends Activity {

	private ImageView connectStatusIcon;
	private TextView connectStatusView;
	private TextView lastSyncTimeView;
	private TextView firmwareVersionView;
	TextView stepGoalView;
	/**
	 * Created in onCreate, which onResume and onPause rely on.
	 */
	Handler refreshHandler;
	/**
	 * startSyncAfterPermission does nothing while this is null; no method here assigns it.
	 */
	RunSyncServiceFor110iPlus.SyncBinder syncService;

	/**
	 * deleteDevice makes onResume and handleSyncState finish the screen, and listUserAccount makes
	 * handleSyncState show a failed-sync dialog. It is reset whenever a cloud request starts.
	 */
	RunUtils.DeviceCommand pendingAction = RunUtils.DeviceCommand.checkDeviceVersion;

	ProgressDialogHelper adapter = new ProgressDialogHelper(this);

	/**
	 * The kept GoWatch110iPlus record, or null when none is stored.
	 */
	DeviceInfo device = null;
	ProgressDialog syncProgressDialog = null;
	boolean syncing = false;
	boolean unusedFlag = false;

	/**
	 * The reply code of the introduction screen; RESULT_OK under it starts the sync.
	 */
	private static final int syncRequestCode = 2718;
	private ServiceConnection serviceConnection = new RunSyncServiceConnection(
			this);

	/**
	 * Delay in milliseconds before each post of refreshRunnable after a resume.
	 */
	private final int refreshIntervalMs = 2000;

	boolean connected = false;

	Runnable refreshRunnable = new StatusPollRunnable(this);

	private BroadcastReceiver dataReceiver = new SyncDataReceiver(this);

	/**
	 * Formatted into the failure message and checked before offering a Facebook share.
	 */
	int syncCount = 0;

	com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback dataListener = new CloudRequestCallback(
			this);

	Handler syncHandler = new CloudMessageHandler(this);
	Handler goalHandler = new Handler();
	/**
	 * Posted one second after each step-goal write.
	 */
	Runnable goalRunnable = new SyncDialogDismissRunnable(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_device_detail);

		((TextView) this.findViewById(R.id.tv_device_detail_title))
				.setText(R.string.STRING_M3_1_110iPlus);
		((TextView) this.findViewById(R.id.tv_device_detail_device_name))
				.setText(R.string.STRING_M3_1_110iPlus);
		((TextView) this.findViewById(R.id.tv_device_detail_device_description))
				.setText(R.string.STRING_M3_1_110iPlus_WATCH);
		((ImageView) this.findViewById(R.id.img_device_detail_device_picture))
				.setImageResource(R.drawable.bg_device_gw110i);

		this.connectStatusIcon = (ImageView) this
				.findViewById(R.id.img_device_detail_connect_status);
		this.connectStatusView = (TextView) this
				.findViewById(R.id.tv_device_detail_connect_status);
		// Sets the first icon and label from the current link state before any poll runs.
		connected = Watch110iPlusConfig.DEVICE_CONFIG.isConnected();
		updateConnectionStatus(connected);

		refreshHandler = new Handler();

		// The first matching record in iteration order is kept and each later one is deleted by
		// MAC address. Two stored Plus records therefore leave one.
		Collection<DeviceInfo> items = RunUtils.deviceManager.getDeviceInfos();
		for (DeviceInfo item : items) {
			if (item.getProductLine().equals(
					"GoWatch110iPlus")) {
				if (device == null) {
					device = item;
				} else {
					// Remove duplicate
					RunUtils.deviceManager.deleteDeviceInfo(item.getMacAddress());
				}
			}
		}

		if (device != null) {
			// Starts empty, so unparsable details leave only the -- placeholder for firmware.
			JSONObject json = new JSONObject();
			try {
				json = new JSONObject(device.getDetails());
			} catch (JSONException e) {
			}

			// Drops any earlier binding first; the exception when none exists is ignored.
			try {
				this.unbindService(serviceConnection);
			} catch (Exception e) {
			}
			Intent bindIntent = new Intent(this, RunSyncServiceFor110iPlus.class)
					.putExtra("MacAddress", device.getMacAddress());
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);

			((TextView) this.findViewById(R.id.tv_device_detail_username))
					.setText(RunUtils.userSettings.getUsername());
			// Looked up only when a record was found, so refreshDeviceInfo needs a record to have
			// existed here.
			this.lastSyncTimeView = (TextView) this
					.findViewById(R.id.tv_device_detail_lastsynctime);
			this.firmwareVersionView = (TextView) this
					.findViewById(R.id.tv_device_detail_firmwareversion);
			this.stepGoalView = (TextView) this
					.findViewById(R.id.tv_device_detail_stepgoal);
			this.lastSyncTimeView.setText(RunUtils.formatDateTimeSeconds(device
					.getLastSyncTime()));
			// A missing firmwareVersion key yields an empty string, shown as --.
			String firmwareVersion = json.optString("firmwareVersion");
			this.firmwareVersionView
					.setText(firmwareVersion.length() == 0 ? "--"
							: firmwareVersion);

			// Default of 10000 steps when no goal record exists.
			int stepGoal = 10000;
			StepGoalRecord stepRecord = RunUtils.deviceManager.getLatestStepGoal();
			if (stepRecord != null) {
				stepGoal = stepRecord.getStepGoal();
			}
			stepGoalView.setText(String.valueOf(stepGoal));

			LinearLayout pherhemerisLayout = (LinearLayout) this
					.findViewById(R.id.ll_device_detail_pherhemeris);
			// INVISIBLE hides the section but keeps its space in the layout.
			pherhemerisLayout.setVisibility(View.INVISIBLE);
		}

		// Runs whether or not a device was found.
		registerDataListener();
		registerReceiver(dataReceiver, createIntentFilter());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a removal the screen closes on return rather than resuming the poll.
		if (pendingAction == RunUtils.DeviceCommand.deleteDevice) {
			this.finish();
		} else {
			// Removing first keeps at most one pending poll on the handler.
			refreshHandler.removeCallbacks(refreshRunnable);
			refreshHandler.postDelayed(refreshRunnable, refreshIntervalMs);
		}
	}

	@Override
	protected void onPause() {
		// No poll stays scheduled while paused.
		refreshHandler.removeCallbacks(refreshRunnable);
		super.onPause();
	}

	private static IntentFilter createIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("ACTION_DATA_AVAILABLE_110i_PLUS");
		return intentFilter;
	}

	@Override
	protected void onDestroy() {
		try {
			// IllegalArgumentException from a receiver that is not registered is ignored, so
			// super.onDestroy still runs.
			this.unregisterReceiver(dataReceiver);
		} catch (IllegalArgumentException e) {
		}
		try {
			// Unbinding is tolerated when no service was bound.
			this.unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The enable request (8193) leads to the introduction screen on RESULT_OK, and the
		// introduction's RESULT_OK under syncRequestCode starts the sync. Cancelled or other
		// results end the flow silently.
		if (requestCode == syncRequestCode && resultCode == RESULT_OK) {
			startSyncAfterPermission();
		} else if (requestCode == 8193) {
			if (resultCode == Activity.RESULT_OK) {
				startSyncIntroduction();
			}
		}
	}

	private void startSyncIntroduction() {
		// switchToSyncMode is always false here, whatever the firmware version.
		startActivityForResult(new Intent(this,
				DeviceSyncIntroductionActivity.class).putExtra("deviceName",
				getString(R.string.STRING_M3_1_110iPlus)).putExtra(
				"switchToSyncMode", false), syncRequestCode);
	}

	private void startSyncAfterPermission() {
		// Shows a non-cancelable horizontal progress dialog, reusing one still open, sets syncing
		// and passes SyncProgressListener to the service. onSyncFinished later closes the dialog.
		if (this.syncService != null) {
			if (this.syncProgressDialog == null) {
				this.syncProgressDialog = new ProgressDialog(this);
				this.syncProgressDialog
						.setMessage(getString(R.string.STRING_M3_5_SYNC_ING));
				this.syncProgressDialog.setCancelable(false);
				this.syncProgressDialog
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			}
			// The sync starts even when the dialog is skipped on a finishing activity.
			if (!this.isFinishing()) {
				this.syncProgressDialog.show();
			}
			syncing = true;
			syncService.startSync(this, new SyncProgressListener(this));
		}
	}

	/**
	 * Redoes the lookup and duplicate removal, then updates last sync time and firmware; the step
	 * goal label is untouched. With no record found, device is null and the old text stays.
	 */
	final void refreshDeviceInfo() {

		device = null;
		Collection<DeviceInfo> items = RunUtils.deviceManager.getDeviceInfos();
		for (DeviceInfo item : items) {
			if (item.getProductLine().equals(
					"GoWatch110iPlus")) {
				if (device == null) {
					device = item;
				} else {
					// Remove duplicate
					RunUtils.deviceManager.deleteDeviceInfo(item.getMacAddress());
				}
			}
		}

		if (device != null) {
			JSONObject json = new JSONObject();
			try {
				json = new JSONObject(device.getDetails());
			} catch (JSONException e) {
			}

			this.lastSyncTimeView.setText(RunUtils.formatDateTimeSeconds(device
					.getLastSyncTime()));
			String firmwareVersion = json.optString("firmwareVersion");
			this.firmwareVersionView
					.setText(firmwareVersion.length() == 0 ? "--"
							: firmwareVersion);
		}
	}

	final void sendStepGoal() {
		// Command header, followed by the goal in little-endian order
		byte[] buffer = new byte[8];
		buffer[0] = 0;
		buffer[1] = 0x11;
		buffer[2] = 0;
		buffer[3] = 0x3;

		// A missing record means 10000. The value is clamped so 30000 is sent as 20000 and 200 as
		// 1000.
		int stepGoal = 10000;
		StepGoalRecord record = RunUtils.deviceManager.getLatestStepGoal();
		if (record != null) {
			stepGoal = record.getStepGoal();
		}
		if (stepGoal > 20000)
			stepGoal = 20000;
		if (stepGoal < 1000)
			stepGoal = 1000;
		// The goal bytes fill the buffer from offset 4, so intToBytes must return at most four
		// bytes.
		byte[] goalBytes = RunUtils.intToBytes(stepGoal,
				ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < goalBytes.length; i++) {
			buffer[4 + i] = goalBytes[i];
		}

		// Written through the shared DEVICE_CONFIG, after which goalRunnable runs one second
		// later.
		Watch110iPlusConfig.DEVICE_CONFIG.writeData(buffer);
		goalHandler.postDelayed(goalRunnable, 1000);
	}

	final void updateConnectionStatus(boolean newConnected) {
		// Skips the update until both status views exist.
		if ((this.connectStatusIcon != null)
				&& (this.connectStatusView != null)) {
			this.connectStatusIcon
					.setImageResource(newConnected ? R.drawable.ic_yes
							: R.drawable.ic_no);
			this.connectStatusView
					.setText(newConnected ? R.string.STRING_M3_1_CONN
							: R.string.STRING_M3_1_DISCONN);
		}
	}

	private void registerDataListener() {
		// Set before the request so handleSyncState does nothing until something else changes it.
		pendingAction = RunUtils.DeviceCommand.checkDeviceVersion;
		RunUtils.startCloudSync(this, dataListener);
	}

	/**
	 * Closes the progress dialog, reloads device info and shows a result dialog that cannot be
	 * cancelled. A failure puts syncCount into its message. Sharing is offered only when
	 * facebookShare is true and syncCount is non-zero.
	 */
	final void onSyncFinished(final boolean success,
			final boolean facebookShare) {
		if (syncProgressDialog != null) {
			syncProgressDialog.dismiss();
			syncProgressDialog = null;
		}
		refreshDeviceInfo();
		if (syncing) {
			syncing = false;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(success ? getString(R.string.STRING_M3_5_SYNC_SUCCEDDFULLY_STEPS_DATA) : String.format(
				getString(R.string.STRING_M3_5_SYNC_MSG02_ANDROID), syncCount));
		builder.setPositiveButton(getString(R.string.STRING_BUTTON_OK),
				new MyActivitiesClickListener2(this));
		if (facebookShare && syncCount != 0) {
			builder.setNegativeButton(
					getString(R.string.STRING_M1_2_SHARE_FACEBOOK),
					new FacebookShareClickListener2(this));
		}
		if (!isFinishing())
			builder.show();
	}

	/**
	 * listUserAccount ends as a failed sync, deleteDevice finishes the screen, and other commands
	 * are ignored.
	 */
	final void handleSyncState() {
		switch (pendingAction) {
		case listUserAccount:
			onSyncFinished(false, false);
			break;
		case deleteDevice:
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * The picker runs from 1 to 20 thousand steps. A stored 12000 selects 12, and 12500 also
	 * selects 12 by integer division. StepGoalDialogListener gets the layout to read the choice.
	 */
	public void onSettingGoalClicked(View view) {
		LayoutInflater mInflater = LayoutInflater.from(this);
		LinearLayout numberPicker = (LinearLayout) mInflater.inflate(
				R.layout.picker_step, (LinearLayout) this.findViewById(R.id.picker_step_ll));
		int stepGoal = 10000;
		StepGoalRecord record = RunUtils.deviceManager.getLatestStepGoal();
		if (record != null) {
			stepGoal = record.getStepGoal();
		}
		NumberPicker stepNumberPicker = (NumberPicker) numberPicker
				.findViewById(R.id.np_step);
		stepNumberPicker.setMaxValue(20);
		stepNumberPicker.setMinValue(1);
		stepNumberPicker.setDisplayedValues(getResources().getStringArray(
				R.array.string_ids_array_steps));
		stepNumberPicker.setValue(stepGoal / 1000);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.STRING_M5_OK, new StepGoalDialogListener(this, numberPicker));
		numberPicker.setGravity(Gravity.CENTER_HORIZONTAL);
		builder.setView(numberPicker);
		if (!this.isFinishing())
			builder.show();

	}

	public void onSettingNotificationClicked(View view) {
		this.startActivity(new Intent()
				.setClass(this, NotificationSetting.class).putExtra(
						"deviceName", "GoWatch110iPlus"));
	}

	public void onPherhemerisClicked(View view) {

	}

	public void onSyncClicked(View view) {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		// A missing or disabled adapter triggers the system enable request under 8193;
		// onActivityResult picks up from there.
		if ((mBluetoothAdapter != null) && mBluetoothAdapter.isEnabled()) {
			startSyncIntroduction();
		} else {
			// Ensures Bluetooth is enabled on the device. If Bluetooth is not
			// currently enabled,
			// fire an intent to display a dialog asking the user to grant
			// permission to enable it.
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, 8193);
		}
	}

	public void onRemoveDeviceClicked(View view) {
		// The OK button hands removal to DeleteDeviceDialogListener; No only dismisses.
		if (!this.isFinishing())
			new AlertDialog.Builder(this)
					.setMessage(R.string.STRING_M3_3_REMOVE_DEVICE_MSG)
					.setNegativeButton(R.string.STRING_BUTTON_NO, null)
					.setPositiveButton(R.string.STRING_BUTTON_OK,
							new DeleteDeviceDialogListener(this)).show();
	}

	public void onBackClicked(View view) {
		this.onBackPressed();
	}

	/**
	 * Only ever increases here; nothing resets it.
	 */
	private int loopTapCount = 0;

	// Loop sync is switched on after repeated taps
	public void onEnableLoopSyncClicked(View view) {
		// The 22nd tap, with the count at 21, sets the shared RunUtils.syncInProgress flag. Once
		// it is true, every tap shows the toast without counting.
		if (RunUtils.syncInProgress || loopTapCount > 20) {
			RunUtils.syncInProgress = true;
			Toast.makeText(getApplicationContext(), "Enable Loop Sync",
					Toast.LENGTH_SHORT).show();
		} else
			loopTapCount++;
	}

}
