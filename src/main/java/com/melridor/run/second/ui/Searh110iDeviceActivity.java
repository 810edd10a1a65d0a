/*
 * Guides the user through finding and registering a Bluetooth LE watch on a screen with three
 * stages, each laid out by updateStageView. The Next button first moves the initial stage to
 * sreach, and a second press starts a scan. startScan unbonds bonded devices with the fixed name,
 * registers bondReceiver, starts an LE scan on a worker thread and arms a 3000 ms timeout;
 * leScanCallback stores the first matching address in the static targetAddress. onSearchFinished
 * branches on that address: with none it rescans until retries run out and then shows the error
 * stage. Otherwise it replaces the saved records for the product line and starts a cloud sync.
 * ScanFlags.scanInProgress is raised while scanning and cleared on stop, on a failed start and on
 * destroy.
 */
package com.melridor.run.second.ui;

import android.annotation.SuppressLint;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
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
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Searh110iDeviceActivity extends Activity {

	/**
	 * Drives updateStageView and the button handlers: initial and sreach show the normal buttons,
	 * error shows the retry/restart buttons, and onResume falls back to initial unless a search is
	 * running.
	 */
	enum SearchStage {
		initial, // 裝置搜尋初始狀態, 需要按鈕繼續搜尋中環境偵測
		sreach, // 正在執行藍芽搜尋
		error, // 無法找到指定裝置, 續在試一次或協助頁面
	}

	private static final int REQUEST_CODE_SETTINGS = 87921567;
	/**
	 * Progress dialog shown while scanning and while the new record syncs; updateStageView and
	 * onSearchFinished dismiss it.
	 */
	private ProgressDialogHelper searchHelper = new ProgressDialogHelper(this);
	/**
	 * Delay before scanTimeoutRunnable ends a scan that found nothing; each attempt also spends
	 * 500 ms sleeping in onSearchFinished.
	 */
	private final int scanTimeoutMs = 3000;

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
	/**
	 * Static, so bluetoothAdapter, devices and targetAddress are shared by every instance of this
	 * activity, and bondReceiver reads targetAddress through the class.
	 */
	static BluetoothAdapter bluetoothAdapter = null;
	Handler handler;
	static ArrayList<DeviceScanResult> devices;
	SearchStage stage = SearchStage.initial;
	private boolean scanning = false;
	DeviceInfo deviceRecord = null;
	private String deviceName = ""; // 存放裝置名稱
	/**
	 * Counts automatic rescans after failed attempts; reset to 0 by the Next and Retry buttons.
	 */
	private int retryCount = 0;
	AlertDialog pairDialog = null;
	static String targetAddress = ""; // 存放裝置Address
	/**
	 * Set by bondReceiver for a bond event on the target address and cleared again when the bond
	 * returns to none.
	 */
	BluetoothDevice bondingDevice = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_searhx_prodevice);

		Bundle extras = this.getIntent().getExtras();
		// Extras must carry "deviceName"; getExtras returns null when the intent has no extras,
		// and the call then throws.
		deviceName = extras.getString("deviceName");
		TextView title = (TextView) findViewById(R.id.tv_searchx_pro_title);
		title.setText(deviceName);

		this.titleView = (TextView) this.findViewById(R.id.tv_searchdevice_title_x_pro);
		this.descView = (TextView) this.findViewById(R.id.tv_searchdevice_desc_x_pro);
		this.nextButton = (Button) this.findViewById(R.id.btn_searchdevice_bottom_btn_next_x_pro);
		this.helpView = (TextView) this.findViewById(R.id.tv_searchdevice_help_x_pro);
		this.helpImage = (ImageView) this.findViewById(R.id.img_baseling_searchdevice_help_x_pro);
		this.normalButtons = (LinearLayout) this.findViewById(R.id.ll_searchdevice_bottom_btn_normal_x_pro);
		this.errorButtons = (LinearLayout) this.findViewById(R.id.ll_searchdevice_bottom_btn_error_x_pro);
		this.frameCenterPic0 = (FrameLayout) this.findViewById(R.id.fl_center_pic_0_x_pro);
		this.frameCenterPic1 = (FrameLayout) this.findViewById(R.id.fl_center_pic_1_x_pro);
		this.frameCenterPic2 = (FrameLayout) this.findViewById(R.id.fl_center_pic_2_x_pro);
		
		ImageView img1 = (ImageView) findViewById(R.id.img_search_center_pic_1);
		img1.setImageResource(R.drawable.bg_connection1_110);
		
		ImageView img2 = (ImageView) findViewById(R.id.img_search_center_pic_2);
		img2.setImageResource(R.drawable.bg_connection2_110);
		
		// The adapter comes from the system BluetoothManager; onSearchFinished and the scan thread
		// use it without a null check.
		final BluetoothManager bluetoothManager =(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		handler = new Handler();
		devices = new ArrayList<DeviceScanResult>();
		
		final ImageView leftIconForAnim = (ImageView)findViewById(R.id.img_search820idevice_usb_x_pro);
		final ViewTreeObserver vto = leftIconForAnim.getViewTreeObserver();
		// Waits for the first layout so the icon's measured width and laid-out x are known before
		// it is moved.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() 
			{
				// The listener removes itself on first call, so the slide-in runs once; API 16
				// renamed the removal method, hence the version branch.
				if (Build.VERSION.SDK_INT >= 16)
					leftIconForAnim.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				else
					leftIconForAnim.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				int width = leftIconForAnim.getMeasuredWidth();
				float x = leftIconForAnim.getX();    	
				// Starts the icon half its width past the left edge and animates it back to its
				// laid-out x in 400 ms; with width 200 and x 40 it moves from -100 to 40.
				leftIconForAnim.setX(-(width / 2.0f));
				leftIconForAnim.animate()
				               .x(x)
				               .setDuration(400);
			}
		});
		
	}

	@Override
	protected void onDestroy() {
		// Cancels both pending runnables first so neither calls onSearchFinished on a destroyed
		// activity.
		handler.removeCallbacks(scanTimeoutRunnable);
		timeoutHandler.removeCallbacks(stopScanRunnable);
		scanning = false;
		if (bluetoothAdapter != null)
			bluetoothAdapter.stopLeScan(leScanCallback);
		// unregisterReceiver throws IllegalArgumentException when bondReceiver is not registered,
		// as happens before any scan or after a found device; the exception is swallowed.
		try {
			ScanFlags.scanInProgress = false;
			this.unregisterReceiver(bondReceiver);
		} catch (IllegalArgumentException e) {
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// A running search keeps its stage; any other stage, error included, is reset to initial
		// when the screen returns.
		if (stage != SearchStage.sreach) {
			stage = SearchStage.initial;
			this.updateStageView();
		}
		super.onResume();
	}

	/**
	 * Calls the removeBond method found by reflection on the device, since it is not reached
	 * through a compile-time call here; any failure is only printed.
	 */
	private void removeBond(BluetoothDevice device) {
		try {
			Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Fires scanTimeoutMs after startScan; the scanning check skips it when a match has already
	 * finished the search.
	 */
	final Runnable scanTimeoutRunnable = new Runnable() {
		public void run() {
			if (scanning) {
				onSearchFinished(false);
			}
		}
	};

	/**
	 * Ends the search without checking scanning; posted 5 s after bonding completes or 500 ms
	 * after startLeScan throws.
	 */
	final Runnable stopScanRunnable = new Runnable() {
		public void run() {
			onSearchFinished(false);
		}
	};
	
	/**
	 * isFound is not read; the result depends only on targetAddress, so both runnables and the
	 * scan callback share this one exit path.
	 */
	void onSearchFinished(boolean isFound) {
		timeoutHandler.removeCallbacks(stopScanRunnable);

		try {
		    Thread.sleep(500);
		} catch (Exception e) {
		}
		// Dismisses the pair dialog and progress dialog on both branches, before the next scan
		// shows its own.
		if (pairDialog != null)
			pairDialog.dismiss();
		searchHelper.dismiss();
		scanning = false;

		// The branch depends on whether the static targetAddress holds a valid MAC, not on
		// isFound. targetAddress is cleared when each scan starts, so a timeout with no match
		// takes the retry path.
		if (!BluetoothAdapter.checkBluetoothAddress(targetAddress)) {
			bluetoothAdapter.stopLeScan(leScanCallback);
			ScanFlags.scanInProgress = false;
			// retryCount starts at 0, so failed attempts trigger rescans with counts 1, 2 and 3;
			// the fourth failure sees 3 > 2 and shows the error stage, four scans in all.
			if (retryCount > 2) {
				stage = SearchStage.error;
				updateStageView();
			} else {
				retryCount += 1;
				startScan();
			}
		} else {
			try {
				// The receiver is dropped once a device is chosen, so later bond events no longer
				// reach bondReceiver.
				unregisterReceiver(bondReceiver);
			} catch (IllegalArgumentException e) {
			}
			
			// The dialog stays up during the cloud sync; bondCallback dismisses it only on
			// failure.
			searchHelper.showDialog(true);
			
			// Delete all GoWatch110i data first
			for (DeviceInfo deviceInfo: RunUtils.deviceManager.getDeviceInfos()) {
				if (deviceInfo.getProductLine().equals("GoWatch110i"))
					RunUtils.deviceManager.deleteDeviceInfo(deviceInfo.getMacAddress());
			}
			
			// Add GoWatch110i data
	        deviceRecord = new DeviceInfo();
			// Detail keys start empty; put with a non-null key and a String value does not throw
			// here, so the catch only prints.
			JSONObject detailJson = new JSONObject();
	        try {
	        	detailJson.put("pairCode", "");
				detailJson.put("pairTime", "");
				detailJson.put("serialNumber", "");
				detailJson.put("firmwareVersion", "");
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
			deviceRecord.setDetails(detailJson.toString());
			// getAccountGid's result is parsed with Integer.valueOf, which throws
			// NumberFormatException on a non-numeric value.
			deviceRecord.setGid(Integer.valueOf(RunUtils.getAccountGid(this)));
			deviceRecord.setCommit(false);
			deviceRecord.setDelete(false);
			// Marked modified and not committed so the sync started next sees it as a pending
			// change.
			deviceRecord.setModify(true);
			deviceRecord.setLastSyncTime(new Date());
			deviceRecord.setMacAddress(targetAddress);
			deviceRecord.setProductLine("GoWatch110i");
			deviceRecord.setUuid("");
			RunUtils.deviceManager.saveDeviceInfo(deviceRecord, targetAddress);

			// bondCallback handles the result: a failure finishes the activity, and a success
			// starts a second sync and records the time.
			RunUtils.startCloudSync(this, bondCallback);
		}
	}
	
	final private BroadcastReceiver bondReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only bond changes are acted on, although the filter also registers PAIRING_REQUEST;
			// events for other devices or malformed addresses return early.
			if (action.equals("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
				BluetoothDevice dsvice = (BluetoothDevice) intent
						.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
				if (dsvice == null) return;				
				if (!BluetoothAdapter.checkBluetoothAddress(dsvice.getAddress())) return;				
				if (!Searh110iDeviceActivity.targetAddress.equals(dsvice.getAddress()))	return;
				// The values are BluetoothDevice bond states: 10 is BOND_NONE, 11 is BOND_BONDING
				// and 12 is BOND_BONDED; -1 marks a missing extra and matches no branch.
				int state_new = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1);
				int state_old = intent.getIntExtra("android.bluetooth.device.extra.PREVIOUS_BOND_STATE", -1);
				bondingDevice = dsvice;
				// Bonding finished: drop the system bond again and end the search shortly after
				if ((state_new == 12) && (state_old == 11)) {
					removeBond(dsvice);
					timeoutHandler.postDelayed(stopScanRunnable, 5000L);
					return;
				}
				// The bond returning to none from bonded or from bonding clears bondingDevice;
				// other transitions leave it set.
				if (((state_new == 10) && (state_old == 12))
						|| ((state_new == 10) && (state_old == 11))) {					
					bondingDevice = null;
					return;
				}
			}
		}
	};


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only the settings request code is handled: returning from that screen closes this
		// activity whatever resultCode is.
		switch (requestCode) {
		case REQUEST_CODE_SETTINGS:
			finishActivity();
			break;
		}
	}

	@Override
	protected void onPause() {
		if (pairDialog != null)
			pairDialog.dismiss();
		
		// Writes 0 for lastConnectTime on every pause with commit, which writes synchronously;
		// uiHandler message 0x05 stores the recorded time under the same file and key.
		SharedPreferences prefs = this.getSharedPreferences("Seletc_110i_Setting", MODE_MULTI_PROCESS);
		Editor editor = prefs.edit();
		editor.putLong("lastConnectTime", 0L).commit();
		super.onPause();
	}

	final void updateStageView() {
		// Every stage change closes the progress dialog, so a scan stays visually active only
		// through startScan reopening it.
		searchHelper.dismiss();
		switch (stage) {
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
			// Shifts the phone icon right by its measured width and slides it back to its position
			// in 1000 ms; a zero width before layout leaves it still.
			final ImageView phone = (ImageView)findViewById(R.id.img_search820idevice_phone_x_pro);
			int width = phone.getMeasuredWidth();
			float x = phone.getX();    	
			phone.setX(x + width);
			phone.animate()
			               .x(x)
			               .setDuration(1000);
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
	 * The first press only advances initial to sreach; in any later stage each press starts a
	 * fresh scan with retryCount reset.
	 */
	public void onSearchDeviceBottonNextClicked(View view) {
		if (this.stage == SearchStage.initial) {
			this.stage = SearchStage.sreach;
			this.updateStageView();
		} else {
			retryCount = 0;
			startScan();
		}
		
	}

	/**
	 * Returns to the initial layout without stopping a running scan or cancelling its timeout.
	 */
	public void onSearchDeviceBottonRestartClicked(View view) {
		stage = SearchStage.initial;
		this.updateStageView();
	}

	public void onSearchDeviceBottonRetryClicked(View view) {
		retryCount = 0;
		startScan();
	}


	private void startScan() {
		// Raised before the scan thread starts; that thread raises it again and clears it if
		// startLeScan throws.
		ScanFlags.scanInProgress = true;
		searchHelper.showDialog(false);
		// Disconnects the watch through the notification listener before scanning.
		NotificationListenerForRUN.disconnect110i();

		// Remove GoWatch110i paired
		final BluetoothManager bluetoothManager =(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		Set<BluetoothDevice> pairedSet = bluetoothManager.getAdapter().getBondedDevices();
		if (pairedSet != null) {
			for (BluetoothDevice bld : pairedSet) {
				// Any bonded device named MelriDor_110i, compared without case, is unpaired so the
				// new pairing starts from an unbonded state.
				if (bld.getName() != null && bld.getName().equalsIgnoreCase("MelriDor_110i")) {
					removeBond(bld);
				}
			}
		}
		
		scanning = true; 
		// Clearing targetAddress makes onSearchFinished take the retry path unless this scan finds
		// a match.
		targetAddress = "";
		devices.clear();

		// Drops any timeout left from an earlier attempt before a new one is posted below.
		handler.removeCallbacks(scanTimeoutRunnable);
		
		// BroadcastReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        this.registerReceiver(bondReceiver, filter);        
        
        // Start BLE scan
		new Thread(new Runnable() {
			public void run() {
				try {
					ScanFlags.scanInProgress = true;
					bluetoothAdapter.startLeScan(leScanCallback);
				} catch (Exception e) {
					ScanFlags.scanInProgress = false;
					timeoutHandler.postDelayed(stopScanRunnable, 500);
				}
			}
		}).start();
		handler.postDelayed(scanTimeoutRunnable, scanTimeoutMs);
		
		// Input pair dialog and await pair triggered
		final EditText editText = new EditText(this);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		// The pair dialog is built only while the activity is not finishing and is stored in
		// pairDialog, which onPause and onSearchFinished dismiss.
		if (!this.isFinishing()) {
			pairDialog = new AlertDialog.Builder(this)
			.setMessage(R.string.STRING_M3_2_PAIR_INPUT)
			.setView(editText)
			.setCancelable(false)
			.setPositiveButton(R.string.STRING_BUTTON_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Uses the static targetAddress at click time, so the PIN goes to the device
					// chosen by the latest scan.
					BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(targetAddress);
					String input = editText.getText().toString();
					// Empty input leaves the dialog action doing nothing; otherwise the typed
					// digits become the PIN bytes in the platform default charset.
					if ((input == null) || (input.length() <= 0)) return;					
					byte[] bytes = input.getBytes();
					bluetoothDevice.setPin(bytes);
					bluetoothDevice.setPairingConfirmation(true);
				}
			})
			.create();
		}
	}

	// Perform scanning actions on the main UI thread
	BluetoothAdapter.LeScanCallback leScanCallback =
			new BluetoothAdapter.LeScanCallback() {
		// Callbacks may arrive off the main thread; each result is handled on the UI thread, and
		// results arriving after scanning is cleared are ignored.
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!scanning) return;
					if (device.getName() != null) {
						if (device.getName().equalsIgnoreCase("MelriDor_110i")) {
							if (!bluetoothAdapter.isDiscovering())
							{
								bluetoothAdapter.cancelDiscovery();
							}
							
							// The first device advertising the name MelriDor_110i wins. Its timeout
							// and the LE scan are stopped before the search is finished.
							targetAddress = device.getAddress();
							handler.removeCallbacks(scanTimeoutRunnable);
							bluetoothAdapter.stopLeScan(leScanCallback);
							ScanFlags.scanInProgress = false;
							try {
								Thread.sleep(500L);
							} catch (Exception e) {
							}
							// Linear search compares the address with each entry's name field,
							// which new entries get from the address argument; a new entry is
							// appended and the list re-sorted by RSSI.
							int i = 0;
							for (; i < devices.size(); i++)
							{
								if (device.getAddress().equals(devices.get(i).name)) 
									break;
							}
							if (i == devices.size()) {
								devices.add(new DeviceScanResult(device, device.getAddress(), rssi));
								DeviceScanResult.sortDevicesByRssi(devices);
							}
							// Always reached once a match is found, whether or not the device was
							// already in the list.
							onSearchFinished(true);
							return;
						}
					}
				}
			});
		}
	};

	public void onNeedHelpClicked(View view) {
		if (this.stage == SearchStage.sreach) {
			this.startActivity(new Intent(this, DirectionForAndroidSystemPairingActivity.class)
			.putExtra("intentFrom", "GoWatch110i"));
		} else {
			this.startActivity(new Intent(this, DirectionActivity.class));
		}
	}

	/**
	 * Also called with a null view from onKeyDown. A device record from this session triggers the
	 * notification-listener check before closing; otherwise the activity just finishes.
	 */
	public void onBackClicked(View view) {
		this.scanning = false;
		if (deviceRecord != null) {
			String listeners = Settings.Secure.getString(getContentResolver(),
					"enabled_notification_listeners");
			final String packageName = NotificationListenerForRUN.class.getName();
			// The secure setting is a list of enabled listener components; a missing setting or no
			// entry containing the listener class name counts as disabled.
			if (listeners == null || !listeners.contains(packageName)) {
				AlertDialog.Builder enableNotificationDialog = new AlertDialog.Builder(this);
				enableNotificationDialog.setMessage(R.string.STRING_ENABLE_NOTIFICATION);
				enableNotificationDialog.setPositiveButton(R.string.STRING_BUTTON_OK,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Tablets open the listener settings directly; other devices go through a
						// chooser titled with the push-direction string.
						if (RunUtils.isTablet(Searh110iDeviceActivity.this))
							startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
						else
							startActivity(Intent.createChooser(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), 
				                getString(R.string.STRING_DIRECTION_CHAPTER_PUSH_TITLE)));
					}
				});
				// Choosing No only closes the dialog, and the activity stays open.
				enableNotificationDialog.setNegativeButton(R.string.STRING_BUTTON_NO, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
				});
				AlertDialog dialog = enableNotificationDialog.create();
				if (!this.isFinishing())
					dialog.show();
			} else {
				finishActivity();
			}
		} else
			finishActivity();
	}

	final void finishActivity() {
		this.finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackClicked(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Set to the current time in milliseconds when the cloud sync succeeds; uiHandler stores it
	 * for message 0x05.
	 */
	Long lastConnectTime = 0L;
	/**
	 * Not read by this class; stopScanRunnable uses literal delays of 5000 and 500 ms.
	 */
	int timeoutMs = 3000;
	/**
	 * Separate from handler: this one runs stopScanRunnable, handler runs scanTimeoutRunnable, and
	 * onDestroy clears both.
	 */
	Handler timeoutHandler = new Handler();

	private LoginCallback bondCallback = new LoginCallback() {
		@Override
		public void onFailure(int code, String message) {
			searchHelper.dismiss();
			finishActivity();
		}
		@Override
		public void onResult(boolean result) {
			// A second sync runs only when the network is available, but lastConnectTime is
			// updated either way.
			if (RunUtils.isNetworkAvailable(Searh110iDeviceActivity.this))
				RunUtils.startCloudSync(Searh110iDeviceActivity.this, new Searh110iCloudSyncCallback(Searh110iDeviceActivity.this));
			lastConnectTime = Calendar.getInstance().getTimeInMillis();
		}
	};
	
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only message 0x05 is acted on: it commits lastConnectTime to the shared settings;
			// every other code is ignored.
			case 0x05:
				SharedPreferences prefs = getSharedPreferences("Seletc_110i_Setting", 
						MODE_MULTI_PROCESS);
				Editor editor = prefs.edit();
				editor.putLong("lastConnectTime", lastConnectTime).commit();
				break;
			default:
				break;
			}
		}
	};

}
