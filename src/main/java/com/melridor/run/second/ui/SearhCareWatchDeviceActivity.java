/*
 * Finds a watch by a fixed advertised name, bonds it with a PIN the user types, saves it as a
 * device record and syncs it to the cloud. startScan drops any existing bond with that name,
 * registers bondReceiver, starts an LE scan on a worker thread and schedules stopScanTask;
 * scanCallback ends the scan early at the first match. A system pairing request opens the PIN
 * dialog, and bondReceiver handles bond changes: a completed bond sets the static deviceAddress
 * and calls completeScan, while bonding in progress arms timeoutTask. completeScan either rescans,
 * up to three retries, or replaces the stored watch record and starts cloud sync, whose callback
 * closes the screen or shows the error state.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.notification.NotificationListenerForRUN;
import com.melridor.run.second.ui.data.ProgressDialogHelper;
import com.melridor.run.second.util.RunUtils;
import com.melridor.run.second.util.RunUtils.DeviceScanResult;
import com.melridor.run.second.util.ScanFlags;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SearhCareWatchDeviceActivity extends Activity {

	/**
	 * startScan and the success path of completeScan show this dialog; updateUi, completeScan and
	 * the cloud callbacks dismiss it.
	 */
	private ProgressDialogHelper helper = new ProgressDialogHelper(this);

	/**
	 * Static adapter assigned in onCreate; the worker thread uses it to start the LE scan, and
	 * scanCallback, stopScanTask and onDestroy use it to stop the scan.
	 */
	static BluetoothAdapter bluetoothAdapter = null;
	private FrameLayout centerPic0;
	private FrameLayout centerPic1;
	private FrameLayout centerPic2;
	private TextView titleView;
	private TextView descView;
	private Button nextButton;
	private TextView helpView;
	private ImageView helpImage;
	private LinearLayout normalButtons;
	private LinearLayout errorButtons;
	/**
	 * Static; cleared when the screen opens, so only a bond made on this visit counts.
	 */
	static String deviceAddress = "";

	private String deviceName = "";

	/**
	 * Counts automatic rescans since the last button press. completeScan rescans while it is at
	 * most 2, so one press allows four scans in total before the error screen.
	 */
	private int retryCount = 0;

	/**
	 * Scan window: stopScanTask fires after 3 seconds unless scanCallback posts it again sooner.
	 */
	private final int scanTimeout = 3000; // milliseconds

	Handler handler;

	/**
	 * Matches keyed by MAC address, which is stored in the name field; cleared by startScan and
	 * filled by scanCallback.
	 */
	static ArrayList<DeviceScanResult> devices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on while scanning and PIN entry are in progress.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_searhx_prodevice);

		deviceName = getIntent().getExtras().getString("deviceName");
		deviceAddress = "";
		TextView textView = (TextView) findViewById(R.id.tv_searchx_pro_title);
		textView.setText(deviceName);

		titleView = (TextView) findViewById(R.id.tv_searchdevice_title_x_pro);
		descView = (TextView) findViewById(R.id.tv_searchdevice_desc_x_pro);
		nextButton = (Button) findViewById(R.id.btn_searchdevice_bottom_btn_next_x_pro);
		helpView = (TextView) findViewById(R.id.tv_searchdevice_help_x_pro);
		helpImage = (ImageView) findViewById(R.id.img_baseling_searchdevice_help_x_pro);
		normalButtons = (LinearLayout) findViewById(R.id.ll_searchdevice_bottom_btn_normal_x_pro);
		errorButtons = (LinearLayout) findViewById(R.id.ll_searchdevice_bottom_btn_error_x_pro);
		centerPic0 = (FrameLayout) findViewById(R.id.fl_center_pic_0_x_pro);
		centerPic1 = (FrameLayout) findViewById(R.id.fl_center_pic_1_x_pro);
		centerPic2 = (FrameLayout) findViewById(R.id.fl_center_pic_2_x_pro);


        ImageView connection1View = (ImageView) this.findViewById(R.id.img_search_center_pic_1);
        connection1View.setImageResource(R.drawable.bg_connection1_110p);

        ImageView connection2View = (ImageView) this.findViewById(R.id.img_search_center_pic_2);
        connection2View.setImageResource(R.drawable.bg_connection2_110p);

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		handler = new Handler();

		devices = new ArrayList<DeviceScanResult>();

		final ImageView iv = (ImageView) findViewById(R.id.img_search820idevice_usb_x_pro);
		final ViewTreeObserver vto = iv.getViewTreeObserver();
        // After the first layout the phone image starts one USB-image width to the right of the
        // USB image and slides back to its x in one second; the listener removes itself so this
        // happens once.
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            	ViewTreeObserver obs = iv.getViewTreeObserver();

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                	obs.removeGlobalOnLayoutListener(this);
                }

                int sw = iv.getMeasuredWidth();
                float x = iv.getX();

        		ImageView phone = (ImageView) findViewById(R.id.img_search820idevice_phone_x_pro);

        		phone.setX(x + sw);
        		ViewPropertyAnimator animate = phone.animate();
        		animate.x(x).setDuration(1 * 1000);
            }
        });
	}

	/**
	 * initial shows the intro, sreach the search prompt, and error the not-found screen with
	 * restart and retry buttons.
	 */
	enum SearchState
	{
		initial,
		sreach,
		error
	}

	SearchState state = SearchState.initial;

	@Override
	protected void onDestroy() {
		// A scan still running ends here, with its stop task and bonding timeout.
		handler.removeCallbacks(stopScanTask);
		timeoutHandler.removeCallbacks(timeoutTask);
		// Cleared so that a late result in scanCallback does not try to end the scan again.
		isSearching = false;
		if (bluetoothAdapter != null)
			bluetoothAdapter.stopLeScan(scanCallback);
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// as after completeScan's bonded path or when no scan ran; the scan flag is cleared first,
		// so it is reset either way.
		try {
			 ScanFlags.scanInProgress = false;
			 unregisterReceiver(bondReceiver);
		} catch (IllegalArgumentException e) {
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// A return while in the search state, for example from the help screen, keeps the current
		// screen; every other state restarts from the intro.
		if (state != SearchState.sreach) {
			state = SearchState.initial;
			updateUi();
		}
		super.onResume();
	}

	/**
	 * removeBond is a hidden BluetoothDevice method, so it is called by reflection; any failure is
	 * printed and ignored, and the bond then stays in place.
	 */
	private void removeBond(BluetoothDevice device)
	{
		try {
			Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set only after completeScan has saved a bonded watch; onBackClicked uses a non-null value to
	 * decide whether to ask for notification access before closing.
	 */
	DeviceInfo deviceInfo = null;

	void completeScan(boolean fromBond)
	{
		// Cancels a pending bonding timeout so timeoutTask cannot call completeScan a second time.
		timeoutHandler.removeCallbacks(timeoutTask);

		try {
			Thread.sleep(500);
		} catch (Exception e) {

		}

		if (dialog != null) {
			dialog.dismiss();
		}
		helper.dismiss();

		isSearching = false;
		// deviceAddress is set only by bondReceiver on a completed bond, so a scan that merely
		// found the watch still takes the rescan branch. Example: with retryCount at 2 this check
		// fails, retryCount becomes 3 and a fourth scan starts; the next failure shows the error
		// screen.
		if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {

			if (retryCount > 2)
			{
				state = SearchState.error;
				updateUi();
			}
			else
			{
				retryCount++;

				// start scanning
				startScan();
			}
		}
		else {
			try {
				// No more bond events are needed once an address is bonded; the catch covers a
				// receiver that is already unregistered.
				unregisterReceiver(bondReceiver);
			 } catch (IllegalArgumentException e) {}

			// show loading pairing screen
			helper.showDialog(true);

			// delete old CareWatch records
			List<DeviceInfo> list = RunUtils.deviceManager.getDeviceInfos();
			for (DeviceInfo item : list) {
				if (item.getProductLine()
						.equals("CareWatch")) {
					RunUtils.deviceManager.deleteDeviceInfo(item
							.getMacAddress());
				}
			}

			deviceInfo = new DeviceInfo();
			// The details field holds a JSON object whose four fields are empty strings at this
			// point.
			JSONObject obj = new JSONObject();
			try {
				obj.put("pairCode", "");
				obj.put("pairTime", "");
				obj.put("serialNumber", "");
				obj.put("firmwareVersion", "");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			deviceInfo.setDetails(obj.toString());
			deviceInfo.setGid(Integer.valueOf(RunUtils.getAccountGid(this)));
			deviceInfo.setCommit(false);
			deviceInfo.setDelete(false);
			deviceInfo.setModify(true);
			deviceInfo.setLastSyncTime(new Date());
			deviceInfo.setMacAddress(deviceAddress);
			deviceInfo.setProductLine("CareWatch");
			deviceInfo.setUuid("");

			RunUtils.deviceManager.saveDeviceInfo(deviceInfo, deviceAddress);

			// The result arrives in pairingCallback. On success the watch is sent to the cloud and
			// the screen closes; on failure the error screen is shown.
			RunUtils.startCloudSync(this, pairingCallback);
		}
	}

	Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// refresh the screen for the current search state
			updateUi();
		}
	};

	/**
	 * Handles the first cloud sync. onResult follows the same path for true and false: it starts a
	 * second sync with its own callback, then closes through onBackClicked, which asks for
	 * notification access because deviceInfo is now set.
	 */
	private LoginCallback pairingCallback = new LoginCallback() {

		@Override
		public void onResult(boolean result) {
			RunUtils.startCloudSync(SearhCareWatchDeviceActivity.this, new CareWatchPairingCallback(SearhCareWatchDeviceActivity.this));
			// the result may come from another thread, so go back to the UI thread
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					helper.dismiss();
					onBackClicked(null);
				}

			});
		}

		@Override
		public void onFailure(int statusCode, String errorResponse) {

			// View updates must run on the UI thread, as in onResult.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					helper.dismiss();

					state = SearchState.error;
					updateUi();
				}

			});
		}
	};

	/**
	 * Each branch sets all three picture frames, both button rows and both help views; the help
	 * text and icon are visible in both sreach and error, so the pairing directions can be opened
	 * from either.
	 */
	final void updateUi()
	{
		helper.dismiss();

		switch (state)
		{
		case initial:
			centerPic0.setVisibility(View.INVISIBLE);
			centerPic1.setVisibility(View.VISIBLE);
			centerPic2.setVisibility(View.INVISIBLE);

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
			// Replays the slide-in from the phone image's current position, offset by its own
			// measured width.
			final ImageView phone = (ImageView) findViewById(R.id.img_search820idevice_phone_x_pro);

			// slide the phone picture in from the right
			int sw = phone.getMeasuredWidth();
			float x = phone.getX();

			phone.setX(x + sw);
			ViewPropertyAnimator animate = phone.animate();
			animate.x(x).setDuration(1 * 1000);

			centerPic0.setVisibility(View.INVISIBLE);
			centerPic1.setVisibility(View.INVISIBLE);
			centerPic2.setVisibility(View.VISIBLE);

			titleView.setText(R.string.STRING_M3_2_PAIR_TITLE);

			descView.setTextAppearance(getApplicationContext(), R.style.device_search_desc_normal);
			descView.setText(String.format(getString(R.string.STRING_M3_2_PAIR_MSG01), deviceName));

			normalButtons.setVisibility(View.VISIBLE);
			errorButtons.setVisibility(View.INVISIBLE);
			nextButton.setText(R.string.STRING_M3_2_BTN_06);
			helpView.setVisibility(View.VISIBLE);
			helpImage.setVisibility(View.VISIBLE);
			break;
		case error:

			centerPic0.setVisibility(View.INVISIBLE);
			centerPic1.setVisibility(View.INVISIBLE);
			centerPic2.setVisibility(View.VISIBLE);
			titleView.setText(R.string.STRING_M3_2_NOT_FOUND);
			descView.setTextAppearance(getApplicationContext(), R.style.device_search_desc_error);
			descView.setText(String.format(getString(R.string.STRING_M3_2_PAIR_MSG03), deviceName));
			normalButtons.setVisibility(View.INVISIBLE);
			errorButtons.setVisibility(View.VISIBLE);
			helpView.setVisibility(View.VISIBLE);
			helpImage.setVisibility(View.VISIBLE);

			break;
		default:
			break;
		}
	}

	/**
	 * A first press in the initial state moves to the search prompt; a press in any other state
	 * resets the retry budget and scans.
	 */
	public void onSearchDeviceBottonNextClicked(View view)
	{
		if (state == SearchState.initial)
		{
			state = SearchState.sreach;
			updateUi();
		}
		else
		{
			retryCount = 0;

			// start scanning
			startScan();
		}
	}

	public void onSearchDeviceBottonRestartClicked(View view)
	{
		state = SearchState.initial;
		updateUi();
	}

	public void onSearchDeviceBottonRetryClicked(View view)
	{
		// Retry gives a fresh budget of automatic rescans.
		retryCount = 0;

		startScan();
	}

	/**
	 * Set by startScan and cleared at the first match, in completeScan, on back and on destroy;
	 * scanCallback acts on a match only while it is set, so each scan is ended early at most once.
	 */
	private boolean isSearching = false;

	private void startScan()
	{
		// Shared flag raised for the scan; in this class it is cleared only in onDestroy.
		ScanFlags.scanInProgress = true;

		// show loading icon
		helper.showDialog(false);

		// stop app bluetooth connection
		NotificationListenerForRUN.disconnectCareWatch();

		// fetch the adapter again to read the bonded devices
		BluetoothManager bluetoothManager = (BluetoothManager) SearhCareWatchDeviceActivity.this
				.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		Set<BluetoothDevice> bondedDevices=mBluetoothAdapter.getBondedDevices();

		// Any existing bond with a device of that name is dropped before scanning; removal
		// failures are ignored inside removeBond.
		if(bondedDevices!=null){
			for(BluetoothDevice device:bondedDevices)
			{
				if(device.getName()!=null && device.getName().equalsIgnoreCase("MelriDor_CARE_WATCH"))
				{
					removeBond(device);
				}
			}
		}

		// remove all pre waiting tasks
		isSearching = true;
		devices.clear();

		// remove pending stop task
		handler.removeCallbacks(stopScanTask);

		// The receiver is registered on every call; completeScan unregisters it only on the bonded
		// path, and onDestroy accepts that it may already be gone.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		registerReceiver(bondReceiver, filter);

        // startLeScan runs on a short-lived worker thread, while the stop task is still posted to
        // the main-thread handler.
        Thread timeThread = new Thread(new Runnable() {

            @Override
            public void run() {
            	bluetoothAdapter.startLeScan(scanCallback);
            }
        });

        timeThread.start();

		// stop scan and prepare for timeout event
		handler.postDelayed(stopScanTask, scanTimeout);

		// The PIN dialog is built now and replaced on every scan, but it is shown only when
		// bondReceiver receives a pairing request.
		final EditText et = new EditText(this);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);

		if (!isFinishing())
		{
		dialog = new AlertDialog.Builder(this)
		.setMessage(R.string.STRING_M3_2_PAIR_INPUT)
		.setView(et)
		.setCancelable(false)
		.setPositiveButton(R.string.STRING_BUTTON_OK,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							String text = et.getText().toString();

							// Example: entering 42 is padded to "0042" before its bytes are set as
							// the PIN. Empty input does nothing, and input is acted on only in the
							// sreach state. A number too large for an int, or a missing
							// pendingDevice, ends in the empty catch, so no bond is attempted.
							if (text.length() > 0) {
								switch (state) {
								case initial:
									break;
								case sreach:
									try {
										int keyCode = Integer.parseInt(text);
										pendingDevice.setPin(String
												.format("%04d", keyCode)
												.getBytes());
										pendingDevice.createBond();
									} catch (Exception e) {
									}

									break;
								default:
									break;
								}
							}

						}
					}).create();
		}
	}

	public void onNeedHelpClicked(View view)
	{
		// In the search state the system-pairing directions open with an extra naming the caller;
		// otherwise the general directions open.
		if (state == SearchState.sreach) {
			startActivity(new Intent(this, DirectionForAndroidSystemPairingActivity.class).putExtra("intentFrom", "CareWatch"));
		} else {
			startActivity(new Intent(this, DirectionActivity.class));
		}
	}

	// for watch
	BluetoothDevice pendingDevice = null;

	/**
	 * Records each new matching address once. On the first match while searching, it stops the
	 * scan and has stopScanTask run 10 ms later instead of at the full timeout.
	 */
	BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				String name = device.getName();
				if (name == null || !name.equalsIgnoreCase("MelriDor_CARE_WATCH"))
				{
					return;
				}

				String mac = device.getAddress();
				boolean found = false;
				for (DeviceScanResult result : devices)
				{
					if (result.name.equals(mac))
					{
						found = true;
						break;
					}
				}

				if (!found)
				{
					DeviceScanResult temp = new DeviceScanResult();
					temp.name = mac;
					temp.rssi = rssi;
					devices.add(temp);

					if ((devices.size() > 0) && isSearching) {
						isSearching = false;

						if (bluetoothAdapter != null) {
							bluetoothAdapter.stopLeScan(scanCallback);
						}
						// Handler.postDelayed may be called from any thread, and the task still
						// runs on the main thread.
						Thread timeThread = new Thread(new Runnable() {

							@Override
							public void run() {

								handler.removeCallbacks(stopScanTask);
								handler.postDelayed(stopScanTask, 10);
							}
						});

						timeThread.start();
					}
				}
			}
	};

	final Runnable stopScanTask = new Runnable() {

		@Override
		public void run() {
			// Any exception from stopping is ignored, so completeScan still runs.
			try {
				bluetoothAdapter.stopLeScan(scanCallback);
			} catch (Exception e) {

			}
			completeScan(false);
		}
	};

	/**
	 * Runs 3 seconds after the latest bonding event. If the pending device lists the given service
	 * UUID, it returns without acting. Otherwise, or if getUuids returns null and the loop throws
	 * into the catch, it falls through to completeScan.
	 */
	Runnable timeoutTask = new Runnable()
	{
		public void run()
		{
			try {
				// the battery service is visible, so the watch is still connected
				ParcelUuid[] uuids = pendingDevice.getUuids();
				for (ParcelUuid temp : uuids)
				{
					if (temp.toString().equals("0000180f-0000-1000-8000-00805f9b34fb"))
					{
						return ;
					}
				}
			}
			catch (Exception ee) {

			}

			completeScan(false);
		}
	};

	AlertDialog dialog = null;

	/**
	 * lastTime and lastEvent together let bondReceiver drop repeated broadcasts.
	 */
	Long lastTime = 0L;
	String lastEvent = "";

	/**
	 * Bonding timeout in milliseconds, used when bondReceiver arms timeoutTask.
	 */
	int timeout = 3000;
	Handler timeoutHandler = new Handler();

	private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			long now = System.currentTimeMillis();
			// Example: two identical bond-state broadcasts 400 ms apart share one key, so the
			// second is dropped; the same broadcast 1500 ms later is handled.
			String event = intent.getAction() + intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);

			// ignore the same event repeated within a second
			if (now - lastTime < 1000 && event.equals(lastEvent)) {
				return;
			}

			lastTime = now;
			lastEvent = event;

			String action = intent.getAction();

			if ("android.bluetooth.device.action.PAIRING_REQUEST".equals(action)) {

				// Kept for the PIN dialog, which bonds this device, and for timeoutTask, which
				// reads its UUIDs.
				pendingDevice = (BluetoothDevice) intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// ask for the code shown on the watch
				if (dialog != null && !isFinishing()) {
					dialog.show();
				}
			}

			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				BluetoothDevice device = (BluetoothDevice) intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				int bond_state = intent.getIntExtra(
						BluetoothDevice.EXTRA_BOND_STATE, 0);
				int prvState = intent.getIntExtra(
						BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, 0);

				// No other transition triggers anything here; once bonding has started, only
				// timeoutTask or the scan timeout decides the outcome.
				if (prvState == 11 && bond_state == 12) {
					// bonding -> bonded
					deviceAddress = device.getAddress();

					completeScan(true);
				} else if (bond_state == 11) {
					// bonding started
					timeoutHandler.removeCallbacks(timeoutTask);
					// Armed again on each bonding event, so the 3 second window counts from the
					// latest one.
					timeoutHandler.postDelayed(timeoutTask, timeout);
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
        // Returning from the notification listener settings closes the screen, whatever the user
        // chose there.
        case REQUEST_NOTIFICATION_SETTINGS:
        	closeScreen();
        	break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through onBackClicked, so a saved watch still brings up the
		// notification-access prompt.
		if(keyCode ==
				KeyEvent.KEYCODE_BACK) {
			onBackClicked(null);
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}

    private static final int REQUEST_NOTIFICATION_SETTINGS = 87921567;

	@Override
	protected void onPause(){
		// The PIN dialog is dismissed on pause and shown again only by a later pairing request.
		if (dialog != null) {
			dialog.dismiss();
		}
		// Every pause writes 0 as the last connect time into a multi-process preferences file;
		// commit finishes the write before returning.
		SharedPreferences sharedPreferences = getSharedPreferences("Seletc_CareWatch_Setting", Activity.MODE_MULTI_PROCESS);
		Editor editor = sharedPreferences.edit();
		Long lastConnectTime = 0L;
        editor.putLong("lastConnectTime", lastConnectTime);
        editor.commit();
		super.onPause();
	}
	/**
	 * Without a saved watch the screen just closes. With one, it closes at once only if this app's
	 * notification listener is enabled; otherwise it asks, and OK opens the listener settings for
	 * a result while No finishes the activity.
	 */
	public void onBackClicked(View view)
	{
		isSearching = false;
		if (deviceInfo != null)
		{
			String enabledListeners = Settings.Secure.getString(
    				getContentResolver(),
    				"enabled_notification_listeners");
			// The setting is a single string of enabled listener component names, so a substring
			// match on the class name is used.
			if (enabledListeners != null && enabledListeners.contains(NotificationListenerForRUN.class.getName()))
			{
				closeScreen();
			}
			else
			{

                AlertDialog.Builder builder = new AlertDialog.Builder(SearhCareWatchDeviceActivity.this);
                builder.setMessage(R.string.STRING_ENABLE_NOTIFICATION);
                builder.setPositiveButton(R.string.STRING_BUTTON_OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(new Intent(
        				"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), REQUEST_NOTIFICATION_SETTINGS);
                    }
                });
                builder.setNegativeButton(R.string.STRING_BUTTON_NO, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SearhCareWatchDeviceActivity.this.finish();
                    }
                });
                AlertDialog dialog = builder.create();
                if (!isFinishing()) {
                    dialog.show();
                }
			}
		}
		else
		{
			closeScreen();
		}
	}

	/**
	 * Shared exit used by back handling and by the settings result.
	 */
	final void closeScreen()
	{
		finish();
	}
}
