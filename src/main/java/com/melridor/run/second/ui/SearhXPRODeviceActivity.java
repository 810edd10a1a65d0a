/*
 * Pairs an X-PRO watch over Bluetooth and records it for the account. The state field selects one
 * of three layouts drawn by updateUi: the intro, the pairing step, and the not-found layout. Next
 * first moves from the intro to the pairing step; a further Next, or Retry, calls startScan.
 * startScan resets the static scan results and target, registers the bond receiver, prepares the
 * PIN dialog, starts the scan on a thread and posts scanTimeoutTask. The helper callbacks share
 * the static fields, bondingDevice, pairDialog and the handlers, and they finish in
 * onBondingFinished. When a pairing succeeded, leaving the screen can route through the
 * notification-access settings before the activity finishes.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.notification.NotificationListenerForRUN;
import com.melridor.run.second.ui.data.ProgressDialogHelper;
import com.melridor.run.second.util.RunUtils;
import com.melridor.run.second.util.RunUtils.DeviceScanResult;
import com.melridor.run.second.util.ScanFlags;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairing screen for the X-PRO: scans for MelriDor_X-PRO, bonds the watch with the strongest
 * signal (asking for its PIN when needed), stores it as the only X-PRO device record and uploads
 * it to the account.
 */
public class SearhXPRODeviceActivity extends Activity {

	/**
	 * sreach is the pairing step from which scans start; error is the not-found layout with
	 * Restart and Retry.
	 */
	enum SearchState {
		initial, sreach, error
	}

	/**
	 * A result for this code closes the screen whatever its result code.
	 */
	private static final int REQUEST_NOTIFICATION_SETTINGS = 87921567;
	/**
	 * Scan window in ms before scanTimeoutTask runs.
	 */
	private static final int scanTimeoutMs = 3000;

	/**
	 * Static so the separate callback classes can reach them; they outlive the activity, which is
	 * why startScan clears the results and the target.
	 */
	static BluetoothAdapter bluetoothAdapter = null;
	static ArrayList<DeviceScanResult> scanResults = new ArrayList<DeviceScanResult>();
	/**
	 * MAC of the chosen watch; onBondingFinished requires it to pass checkBluetoothAddress, so an
	 * empty value means no watch was chosen.
	 */
	static String targetAddress = "";

	SearchState state = SearchState.initial;
	BluetoothDevice bondingDevice = null;
	long lastConnectMillis = 0L;
	/** Quiet time (ms) after a bond event before the PIN is asked for or the bond counts as failed. */
	int scanDuration = 10000;
	/**
	 * Created by startScan and dismissed on pause and when bonding ends.
	 */
	AlertDialog pairDialog = null;
	/**
	 * Set only after a successful bond is saved; onBackClicked uses a non-null value to know a
	 * pairing happened.
	 */
	DeviceInfo pendingDevice = null;

	/**
	 * Both handlers are created on the main thread; scanTimeoutTask runs on uiHandler and
	 * retryTask on mainHandler, and onDestroy removes both.
	 */
	Handler uiHandler = new Handler();
	Handler mainHandler = new Handler();
	Handler callbackHandler = new XproBackHandler(this);
	Runnable scanTimeoutTask = new XproBondStrongestRunnable(this);
	Runnable retryTask = new XproBondTimeoutRunnable(this);
	BluetoothAdapter.LeScanCallback scanCallback = new XproScanCallback(this);
	/**
	 * One receiver instance, so the same object can be registered for each scan and unregistered
	 * later.
	 */
	private final BroadcastReceiver bondReceiver = new XproBondStateReceiver(this);

	private ProgressDialogHelper searchHelper = new ProgressDialogHelper(this);
	private String deviceName = "";
	private FrameLayout frameCenterPic0;
	private FrameLayout frameCenterPic1;
	private FrameLayout frameCenterPic2;
	private TextView titleView;
	private TextView descView;
	private Button nextButton;
	private TextView helpView;
	private ImageView helpImage;
	private LinearLayout normalButtons;
	private LinearLayout errorButtons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while the user follows the pairing steps.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_searhx_prodevice);

		deviceName = getIntent().getStringExtra("deviceName");
		((TextView) findViewById(R.id.tv_searchx_pro_title)).setText(deviceName);
		titleView = (TextView) findViewById(R.id.tv_searchdevice_title_x_pro);
		descView = (TextView) findViewById(R.id.tv_searchdevice_desc_x_pro);
		nextButton = (Button) findViewById(R.id.btn_searchdevice_bottom_btn_next_x_pro);
		helpView = (TextView) findViewById(R.id.tv_searchdevice_help_x_pro);
		helpImage = (ImageView) findViewById(R.id.img_baseling_searchdevice_help_x_pro);
		normalButtons = (LinearLayout) findViewById(R.id.ll_searchdevice_bottom_btn_normal_x_pro);
		errorButtons = (LinearLayout) findViewById(R.id.ll_searchdevice_bottom_btn_error_x_pro);
		frameCenterPic0 = (FrameLayout) findViewById(R.id.fl_center_pic_0_x_pro);
		frameCenterPic1 = (FrameLayout) findViewById(R.id.fl_center_pic_1_x_pro);
		frameCenterPic2 = (FrameLayout) findViewById(R.id.fl_center_pic_2_x_pro);
		((ImageView) findViewById(R.id.img_search_center_pic_1)).setImageResource(R.drawable.bg_connection1_xpro);
		((ImageView) findViewById(R.id.img_search_center_pic_2)).setImageResource(R.drawable.bg_connection2_xpro);

		bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

		// Old X-PRO bonds are dropped before any search, so the watch asks for pairing again.
		Set<BluetoothDevice> bonded = bluetoothAdapter.getBondedDevices();
		if (bonded != null) {
			for (BluetoothDevice device : bonded) {
				// Matched without case; devices without a name are skipped.
				if (device.getName() != null && device.getName().equalsIgnoreCase("MelriDor_X-PRO"))
					removeBond(device);
			}
		}

		ImageView usbIcon = (ImageView) findViewById(R.id.img_search820idevice_usb_x_pro);
		usbIcon.getViewTreeObserver().addOnGlobalLayoutListener(new XproSlideInListener(this, usbIcon));
	}

	@Override
	protected void onResume() {
		// Returning during the pairing step keeps it; any other state, including error, goes back
		// to the intro.
		if (state != SearchState.sreach) {
			state = SearchState.initial;
			updateUi();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (pairDialog != null)
			pairDialog.dismiss();
		// commit writes synchronously, so the reset lastConnectTime is on disk before pause
		// continues; multi-process mode lets another process reading this file see it.
		getSharedPreferences("Seletc_XPRO_Setting", MODE_MULTI_PROCESS).edit().putLong("lastConnectTime", 0L).commit();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Clears the shared scan flag in case a scan was still running.
		ScanFlags.scanInProgress = false;
		uiHandler.removeCallbacks(scanTimeoutTask);
		mainHandler.removeCallbacks(retryTask);
		bluetoothAdapter.stopLeScan(scanCallback);
		try {
			// Throws IllegalArgumentException when the receiver is not registered, either because
			// no scan ran or because onBondingFinished already removed it; that case is ignored.
			unregisterReceiver(bondReceiver);
		} catch (IllegalArgumentException e) {
		}
		super.onDestroy();
	}

	/**
	 * removeBond is not public API and is reached by reflection; any failure is printed and leaves
	 * the bond in place.
	 */
	private static void removeBond(BluetoothDevice device) {
		try {
			Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final void updateUi() {
		// Each redraw closes the search progress dialog.
		searchHelper.dismiss();
		switch (state) {
		case initial:
			frameCenterPic0.setVisibility(View.INVISIBLE);
			frameCenterPic1.setVisibility(View.VISIBLE);
			frameCenterPic2.setVisibility(View.INVISIBLE);
			titleView.setText(String.format(getString(R.string.STRING_M3_2_MSG05_TITLE), deviceName));
			descView.setTextAppearance(getApplicationContext(), R.style.device_search_desc_normal);
			descView.setText(Html.fromHtml(getString(R.string.STRING_M3_2_MSG05_ANDROID)));
			normalButtons.setVisibility(View.VISIBLE);
			errorButtons.setVisibility(View.INVISIBLE);
			nextButton.setText(R.string.STRING_M3_2_BTN_05);
			helpView.setVisibility(View.INVISIBLE);
			helpImage.setVisibility(View.INVISIBLE);
			break;
		case sreach:
			// The phone picture starts one measured width to the right and slides back over one
			// second; before layout the width is 0 and nothing moves.
			ImageView phone = (ImageView) findViewById(R.id.img_search820idevice_phone_x_pro);
			float x = phone.getX();
			phone.setX(x + phone.getMeasuredWidth());
			phone.animate().x(x).setDuration(1000);
			frameCenterPic0.setVisibility(View.INVISIBLE);
			frameCenterPic1.setVisibility(View.INVISIBLE);
			frameCenterPic2.setVisibility(View.VISIBLE);
			titleView.setText(R.string.STRING_M3_2_PAIR_TITLE);
			descView.setTextAppearance(getApplicationContext(), R.style.device_search_desc_normal);
			descView.setText(String.format(getString(R.string.STRING_M3_2_PAIR_MSG01), deviceName));
			normalButtons.setVisibility(View.VISIBLE);
			errorButtons.setVisibility(View.INVISIBLE);
			nextButton.setText(R.string.STRING_M3_2_BTN_06);
			helpView.setVisibility(View.VISIBLE);
			helpImage.setVisibility(View.VISIBLE);
			break;
		// The Next text is left as it is here because the normal buttons are hidden.
		case error:
			frameCenterPic0.setVisibility(View.INVISIBLE);
			frameCenterPic1.setVisibility(View.INVISIBLE);
			frameCenterPic2.setVisibility(View.VISIBLE);
			titleView.setText(R.string.STRING_M3_2_NOT_FOUND);
			descView.setTextAppearance(getApplicationContext(), R.style.device_search_desc_error);
			descView.setText(String.format(getString(R.string.STRING_M3_2_PAIR_MSG03), deviceName));
			normalButtons.setVisibility(View.INVISIBLE);
			errorButtons.setVisibility(View.VISIBLE);
			helpView.setVisibility(View.VISIBLE);
			helpImage.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * In the intro the first tap only changes the layout; in the pairing step or the error layout
	 * the tap starts a scan.
	 */
	public void onSearchDeviceBottonNextClicked(View view) {
		if (state == SearchState.initial) {
			state = SearchState.sreach;
			updateUi();
		} else {
			startScan();
		}
	}

	public void onSearchDeviceBottonRestartClicked(View view) {
		state = SearchState.initial;
		updateUi();
	}

	public void onSearchDeviceBottonRetryClicked(View view) {
		startScan();
	}

	/**
	 * Scans for scanTimeoutMs (or until three advertisements are seen); scanTimeoutTask then bonds
	 * the strongest watch, and the bond receiver reports the outcome to onBondingFinished.
	 */
	private void startScan() {
		// Set for the duration of the search; onBondingFinished and onDestroy clear it.
		ScanFlags.scanInProgress = true;
		searchHelper.showDialog(false);
		NotificationListenerForRUN.disconnectXpro();
		scanResults.clear();
		targetAddress = "";
		bondingDevice = null;

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// The pairing-request action is given as a literal string rather than a BluetoothDevice
		// constant.
		filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		registerReceiver(bondReceiver, filter);

		// Numeric PIN field; the dialog is only created here, and being non-cancelable it can be
		// left only through OK.
		EditText pinInput = new EditText(this);
		pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		pairDialog = new AlertDialog.Builder(this).setMessage(R.string.STRING_M3_2_PAIR_INPUT).setView(pinInput)
				.setCancelable(false)
				.setPositiveButton(R.string.STRING_BUTTON_OK, new XproPinDialogListener(this, pinInput)).create();

		// Removing first keeps a retry from leaving two timeouts pending.
		uiHandler.removeCallbacks(scanTimeoutTask);
		new Thread(new XproStartScanRunnable(this)).start();
		uiHandler.postDelayed(scanTimeoutTask, scanTimeoutMs);
	}

	/**
	 * A finished bond is stored as the only X-PRO record and uploaded by XproCloudSyncCallback,
	 * whose reply (callbackHandler) leaves the screen. A failed bond is reported and leaves too.
	 */
	final void onBondingFinished(boolean success) {
		// Stops a pending retryTask so it cannot run after the outcome is known.
		mainHandler.removeCallbacks(retryTask);
		ScanFlags.scanInProgress = false;
		try {
			unregisterReceiver(bondReceiver);
		} catch (IllegalArgumentException e) {
		}
		if (pairDialog != null)
			pairDialog.dismiss();
		searchHelper.dismiss();
		if (isFinishing())
			return;

		// A failed bond, or an invalid target such as an empty address, shows a non-cancelable
		// message whose OK goes to XproRetryListener.
		if (!success || !BluetoothAdapter.checkBluetoothAddress(targetAddress)) {
			new AlertDialog.Builder(this).setCancelable(false)
					.setMessage(String.format(getString(R.string.STRING_M3_2_PAIR_MSG03), deviceName))
					.setPositiveButton(R.string.STRING_BUTTON_OK, new XproRetryListener(this)).show();
			return;
		}

		// Deletes every stored GoWatchXPRO record, so the new watch becomes the only one.
		for (DeviceInfo device : RunUtils.deviceManager.getDeviceInfos()) {
			if (device.getProductLine().equals("GoWatchXPRO"))
				RunUtils.deviceManager.deleteDeviceInfo(device.getMacAddress());
		}
		// Empty placeholder details; put with string values cannot throw JSONException, so the
		// catch is empty.
		JSONObject details = new JSONObject();
		try {
			details.put("pairCode", "");
			details.put("pairTime", "");
			details.put("serialNumber", "");
			details.put("firmwareVersion", "");
		} catch (JSONException e) {
		}
		pendingDevice = new DeviceInfo();
		pendingDevice.setDetails(details.toString());
		// The account gid must be decimal text for Integer.valueOf.
		pendingDevice.setGid(Integer.valueOf(RunUtils.getAccountGid(this)));
		// Not committed: SelectNewDeviceActivity offers to upload a paired record while isCommit()
		// is false.
		pendingDevice.setCommit(false);
		pendingDevice.setDelete(false);
		pendingDevice.setModify(true);
		pendingDevice.setLastSyncTime(new Date());
		pendingDevice.setMacAddress(targetAddress);
		pendingDevice.setProductLine("GoWatchXPRO");
		pendingDevice.setUuid("");
		RunUtils.deviceManager.saveDeviceInfo(pendingDevice, targetAddress);

		searchHelper.showDialog(true);
		RunUtils.startCloudSync(this, new XproCloudSyncCallback(this));
	}

	public void onNeedHelpClicked(View view) {
		// The help page depends on the step: system-pairing directions during the pairing step,
		// general directions otherwise.
		if (state == SearchState.sreach)
			startActivity(new Intent(this, DirectionForAndroidSystemPairingActivity.class)
					.putExtra("intentFrom", "GoWatchXPRO"));
		else
			startActivity(new Intent(this, DirectionActivity.class));
	}

	/**
	 * After a pairing, leaving first asks for notification access when this app's listener is
	 * not enabled.
	 */
	public void onBackClicked(View view) {
		searchHelper.dismiss();
		// Colon-separated list of enabled listener components, or null when none; the check looks
		// for this app's listener class name inside it.
		String listeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
		// The prompt appears only after a pairing in this session and while the listener is off;
		// otherwise the screen closes at once.
		if (pendingDevice != null && (listeners == null
				|| !listeners.contains(NotificationListenerForRUN.class.getName()))) {
			if (!isFinishing())
				new AlertDialog.Builder(this).setMessage(R.string.STRING_ENABLE_NOTIFICATION)
						.setPositiveButton(R.string.STRING_BUTTON_OK, new XproOpenNotificationSettingsListener(this))
						.setNegativeButton(R.string.STRING_BUTTON_NO, new XproRetryListener(this)).show();
		} else {
			exitScreen();
		}
	}

	final void exitScreen() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_NOTIFICATION_SETTINGS)
			exitScreen();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key goes through onBackClicked, so the notification prompt also
		// applies there, and the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackClicked(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
