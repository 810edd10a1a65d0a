/*
 * Walks the user through finding one BLE device by a fixed advertised name and handing its address
 * to the pairing flow of the parent activity. A three-state enum drives updateUi, which swaps
 * pictures, texts and button rows, and onResume always returns the screen to the initial state.
 * From the initial state the next button only advances to the search screen; a later press, or
 * retry, calls startScan, which clears the shared static device list, starts an LE scan and
 * schedules stopScanTask after the timeout. scanCallback fills the list, stopScanTask picks an
 * address and starts BleManager pairing, and the inherited onPairingStop and onPairingBack hooks
 * end the flow.
 */
package com.melridor.run.second.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.ble.gatt.BleManager;
import com.melridor.run.second.ui.data.ProgressDialogHelper;
import com.melridor.run.second.util.RunUtils.DeviceScanResult;

import java.util.ArrayList;

public class Searh820iDeviceActivity extends PairingActivity {

	/**
	 * updateUi dismisses this dialog first, so any state change hides a spinner shown by startScan
	 * or stopScanTask.
	 */
	private ProgressDialogHelper helper = new ProgressDialogHelper(this);

	/**
	 * Static, so it is shared by every instance; it is assigned in onCreate, and startScan and
	 * stopScanTask depend on onCreate having run.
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
	 * Filled from the "deviceName" intent extra and inserted into titles and descriptions through
	 * String.format.
	 */
	private String deviceName = "";

	// target device name
	private final String targetDeviceName = "MelriDor_IRONMAN";

	/**
	 * Delay before stopScanTask runs, so each scan listens for 3 seconds before it decides.
	 */
	private final int scanTimeout = 3000; // milliseconds

	/**
	 * Created in onCreate on the main thread, so the delayed stopScanTask runs on the UI thread
	 * and may update views.
	 */
	Handler handler;

	/**
	 * Each entry's name field holds the MAC address, not the advertised name; the list is cleared
	 * at every scan start and read by stopScanTask.
	 */
	static ArrayList<DeviceScanResult> devices;
	/**
	 * Reset to empty at the start of every decision in stopScanTask, so an address from an earlier
	 * scan is never reused.
	 */
	static String deviceAddress = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searh820idevice);

		// getExtras() is dereferenced directly, so the launching intent must carry extras.
		deviceName = getIntent().getExtras().getString("deviceName");
		TextView textView = (TextView) findViewById(R.id.tv_search820i_title);
		textView.setText(deviceName);

		// The BLE manager gets this activity as its context before it is initialized; the later
		// disconnect and connect calls go through it.
		BleManager.setContext(this);
		BleManager.initialize();

		titleView = (TextView) findViewById(R.id.tv_searchdevice_title);
		descView = (TextView) findViewById(R.id.tv_searchdevice_desc);
		nextButton = (Button) findViewById(R.id.btn_searchdevice_bottom_btn_next);
		helpView = (TextView) findViewById(R.id.tv_searchdevice_help);
		helpImage = (ImageView) findViewById(R.id.img_baseling_searchdevice_help);
		normalButtons = (LinearLayout) findViewById(R.id.ll_searchdevice_bottom_btn_normal);
		errorButtons = (LinearLayout) findViewById(R.id.ll_searchdevice_bottom_btn_error);
		centerPic0 = (FrameLayout) findViewById(R.id.fl_center_pic_0);
		centerPic1 = (FrameLayout) findViewById(R.id.fl_center_pic_1);
		centerPic2 = (FrameLayout) findViewById(R.id.fl_center_pic_2);
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		handler = new Handler();

		devices = new ArrayList<DeviceScanResult>();

		final ImageView iv = (ImageView) findViewById(R.id.img_search820idevice_usb);
		final ViewTreeObserver vto = iv.getViewTreeObserver();
        // Measured width and X position are only known after the first layout pass; the listener
        // removes itself so the slide-in runs once.
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            	ViewTreeObserver obs = iv.getViewTreeObserver();

                // removeOnGlobalLayoutListener exists only from API 16, so older devices use the
                // older method name.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                	obs.removeGlobalOnLayoutListener(this);
                }

                int sw = iv.getMeasuredWidth();
                float x = iv.getX();

        		ImageView phone = (ImageView) findViewById(R.id.img_search820idevice_phone);

        		// Example: if the USB image sits at x=100 and is 200 wide, the phone image is
        		// placed at x=300 and slides back to x=100 over one second.
        		phone.setX(x + sw);
        		ViewPropertyAnimator animate = phone.animate();
        		animate.x(x).setDuration(1 * 1000);
            }
        });


	}

	/**
	 * initial shows the intro instructions, sreach the search prompt with the scan button, and
	 * error the not-found screen with restart and retry buttons.
	 */
	enum SearchState
	{
		initial,
		sreach,
		error
	}

	SearchState state = SearchState.initial;

	@Override
	protected void onResume() {
		// Any return to this screen, including from help or from the pairing screen, restarts from
		// the intro state.
		state = SearchState.initial;
		updateUi();
		super.onResume();
	}

	/**
	 * Each branch sets the visibility of all three picture frames, both button rows and both help
	 * views, so nothing from the previous state stays visible.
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
			// Replays the slide-in, this time offset by the phone image's own measured width and
			// starting from its current position.
			final ImageView phone = (ImageView) findViewById(R.id.img_search820idevice_phone);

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
			helpView.setVisibility(View.INVISIBLE);
			helpImage.setVisibility(View.INVISIBLE);
			break;
		case error:

			centerPic0.setVisibility(View.INVISIBLE);
			centerPic1.setVisibility(View.INVISIBLE);
			centerPic2.setVisibility(View.VISIBLE);
			titleView.setText(R.string.STRING_M3_2_NOT_FOUND);
			// setTextAppearance stays on the view, so the other two branches set the normal style
			// again.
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
	 * The next button has two steps: a press in the initial state only shows the search prompt,
	 * and a press in any other state starts a scan.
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
			// start scanning
			startScan();
		}
	}

	/**
	 * Returns to the intro without scanning.
	 */
	public void onSearchDeviceBottonRestartClicked(View view)
	{
		state = SearchState.initial;
		updateUi();
	}

	/**
	 * Scans at once without leaving the error screen; the screen changes only when stopScanTask or
	 * a pairing hook calls updateUi.
	 */
	public void onSearchDeviceBottonRetryClicked(View view)
	{
		startScan();
	}

	private void startScan()
	{
		// show loading icon
		helper.showDialog(false);

		// stop app bluetooth connection
		BleManager.disconnect3();

		// remove all pre waiting tasks
		devices.clear();
		// Only one timeout may be pending; without this removal a stop task left from an earlier
		// scan could end the new scan early.
		handler.removeCallbacks(stopScanTask);

		// start scan and prepare for timeout event
		bluetoothAdapter.startLeScan(scanCallback);
		handler.postDelayed(stopScanTask, scanTimeout);
	}

	public void onNeedHelpClicked(View view)
	{
		startActivity(new Intent(this, DirectionActivity.class));
	}

	// stops the scan and connects to the first device with a valid address
	final Runnable stopScanTask = new Runnable() {

		@Override
		public void run() {
			// do stop scan
			bluetoothAdapter.stopLeScan(scanCallback);

			// Cleared before the loop, so an empty device list leaves an invalid address and leads
			// to the error branch.
			deviceAddress = "";
			// device founded
			for (DeviceScanResult device : devices) {

				// address is valid
				if (BluetoothAdapter.checkBluetoothAddress(device.name)) {
					// Entries keep discovery order, so the first device heard is taken, not the
					// strongest; rssi is stored but never compared.
					deviceAddress = device.name;
					break;
				}
			}

			// address is invalid
			if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
				state = SearchState.error;
				updateUi();
			}
			else
			{
				// show loading pairing screen
				helper.showDialog(true);

				// The existing connection is closed first.
				BleManager.disconnect3();
				// macAddress is a field of PairingActivity and receives the chosen address before
				// pairing starts.
				macAddress = deviceAddress;
				BleManager.setAddressAndPairing(deviceAddress, null);
				// No state change follows here; the screen keeps its pairing dialog until one of
				// the pairing hooks runs.
				BleManager.connectDevice();
			}
		}
	};

	BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// every scanned device with the target name is recorded once
			String name = device.getName();
			// Devices without a name are skipped, and the name comparison ignores case.
			if (name == null || !name.equalsIgnoreCase(targetDeviceName))
			{
				return;
			}

			String mac = device.getAddress();
			boolean found = false;
			for (DeviceScanResult result : devices)
			{
				// The same device is reported many times in one scan, so results are deduplicated
				// by address and the first rssi seen is kept.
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
			}
		}
	};

	@Override
	protected void onPairingStop() {
		// pair complete
		helper.dismiss();
		// This activity is not finished, so coming back lands on the intro state through onResume.
		startActivity(new Intent(this, Pairing820iDeviceActivity.class));
	}

	@Override
	protected void onPairingBack() {
		// pair fail
		state = SearchState.error;
		// Shows the not-found screen with its retry and restart buttons.
		updateUi();
	}
}
