/*
 * Confirms a four-character pairing code for a GoWatch820i and records the paired watch.
 * onPairingStart starts a cloud sync with PairingSyncCallback. onResume builds the layout and
 * attaches a key listener and a text watcher to the code field. checkPairCode compares the input
 * with the shared pairCode. On a match it writes a confirm frame over BLE, replaces any stored
 * GoWatch820i records with a new DeviceInfo built from the shared pairing fields, and schedules
 * SyncTimeRunnable. completePairing closes the dialog, sends a reset frame if BLE is ready, then
 * opens DeviceActivity and finishes.
 */
package com.melridor.run.second.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.ble.gatt.BleManager;
import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;
import com.melridor.run.second.util.RunUtils;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.ui.data.ProgressDialogHelper;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Pairing820iDeviceActivity extends PairingActivity {

	private ProgressDialogHelper helper = new ProgressDialogHelper(this);

	private TextView errorView = null;
	private TextView descView = null;
	EditText codeInput = null;

	DeviceInfo device = null;

	/**
	 * Set once the code matches; after that onPairingBack no longer leaves the screen.
	 */
	private boolean pairingDone = false;

	@Override
	protected void onPairingStart() {
		connectDevice();
	}

	/**
	 * 2 * 1000 = 2000 ms between saving the device and running timeoutTask.
	 */
	private final int timeoutMs = 2 * 1000;

	private Handler timeoutHandler = new Handler();

	private Runnable timeoutTask = new SyncTimeRunnable(this);

	private LoginCallback callback = new PairingSyncCallback(this);

	Handler messageHandler = new PairingFailHandler(this);

	@Override
	protected void onResume() {
		super.onResume();

		// The layout is inflated again on each resume, so the views and listeners are fetched
		// fresh each time and stay null until the first onResume.
		this.setContentView(R.layout.activity_pairing820idevice);

		errorView = (TextView) this
				.findViewById(R.id.tv_pairing820idevic_error);
		descView = (TextView) this.findViewById(R.id.tv_pairing820idevic_desc);
		codeInput = (EditText) this
				.findViewById(R.id.ed_pairing820idevic_pairing_code);
		codeInput.setOnKeyListener(new PairingKeyListener(this));

		codeInput.addTextChangedListener(new PairingPinWatcher(this));

		setErrorVisible(false);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPairingBack() {

		if (!pairingDone) {
			onBackClicked(null);
		}

	}

	private void setErrorVisible(boolean value) {
		if (value) {
			errorView.setVisibility(View.VISIBLE);
			descView.setTextAppearance(this.getApplicationContext(),
					R.style.device_pairing_desc_error);
			// The text is cleared first, so the hint becomes an empty string plus a tab and "X";
			// for example, typed "12" leaves the hint as "\tX".
			codeInput.setText("");
			codeInput.setHintTextColor(Color.RED);
			codeInput.setHint(codeInput.getText().toString() + "\t" + "X");
		} else {
			errorView.setVisibility(View.INVISIBLE);
			descView.setTextAppearance(this.getApplicationContext(),
					R.style.device_pairing_desc_normal);
		}

	}

	final void checkPairCode() {

		String code = codeInput.getText().toString();
		// Requires exactly four characters that equal pairCode ignoring case; for example, "ab12"
		// matches "AB12", but "ab1" fails on length.
		if ((code.length() != 4 ? false : true)
				&& (code.equalsIgnoreCase(pairCode) ? true : false)) {

			helper.showDialog(false);
			pairingDone = true;
			setErrorVisible(false);
			// Writes the three-byte frame 0x00, 0x04, followed by the shared pairCommandId.
			BleManager.writeData(new byte[] { 0x00, 0x04, pairCommandId });
			// 古いデータをクリーンアップしてください

			List<DeviceInfo> list = RunUtils.deviceManager.getDeviceInfos();
			// Removes every stored GoWatch820i record, so only the record saved below remains;
			// this loop variable shadows the device field.
			for (DeviceInfo device : list) {
				if (device.getProductLine().equals("GoWatch820i")) {
					RunUtils.deviceManager.deleteDeviceInfo(device.getMacAddress());
				}
			}

			// 再び保存
			device = new DeviceInfo();
			JSONObject details = new JSONObject();
			// A JSONException is swallowed, and the details keep whatever keys were put before it.
			try {
				details.put("pairCode", pairCode);
				details.put("pairTime", pairTime);
				details.put("serialNumber", "");
				details.put("firmwareVersion",
						firmwareVersion);
			} catch (JSONException e) {
			}
			device.setDetails(details.toString());
			device.setGid(Integer.valueOf(RunUtils.getAccountGid(this)));
			device.setCommit(false);
			device.setDelete(false);
			device.setModify(true);
			device.setLastSyncTime(new Date());
			device.setMacAddress(macAddress);
			device.setProductLine("GoWatch820i");
			device.setUuid("");
			RunUtils.deviceManager.saveDeviceInfo(device, macAddress);

			// timeoutTask runs 2000 ms later on this activity's Handler.
			timeoutHandler.postDelayed(timeoutTask, timeoutMs);

		} else {
			// 入力が一致しないので、エラーが表示されます
			setErrorVisible(true);
		}
	}

	final void connectDevice() {
		RunUtils.startCloudSync(this, callback);
	}

	final void completePairing() {

		helper.dismiss();

		// The reset frame is sent only when BLE is ready, but DeviceActivity opens either way.
		if (BleManager.isReady()) {
			sendResetCommand();
		}
		Intent intent = new Intent(this, DeviceActivity.class);
		startActivity(intent);
		this.finish();
	}

	private void sendResetCommand() {
		// Writes the frame 0x00, 0x05, followed by BleManager.statusByte.
		BleManager.writeData(new byte[] { 0x00, 0x05, BleManager.statusByte });
	}
}
