/*
 * Lists the watch models for adding a device, one row per DeviceModel, with image and name looked
 * up by ordinal. After request 8193 returns OK, startDeviceSearch opens the 820i and 790 search
 * screens directly. For the other models it looks for a stored record whose product line matches
 * the model name. With none it shows showDeviceDialog; with one it asks before pairing again and,
 * when that record is uncommitted, offers an upload through a cloud sync.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.melridor.run.second.R;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.ui.data.ProgressDialogHelper;
import com.melridor.run.second.util.RunUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Model list for adding a watch; rows 0-5 are the DeviceModel values in order. After Bluetooth is
 * on, the model's search screen opens. A model that is already paired asks first, and offers to
 * save a pairing that never reached the account (pendingDevice).
 */
public class SelectNewDeviceActivity extends Activity {

	/**
	 * The order must match DeviceActivity.deviceImages and deviceNames, which are indexed by
	 * ordinal; reordering shows the wrong picture or name.
	 */
	enum DeviceModel { GoWatch820i, GoWatchXPRO, GoWatch110i, GoWatch110iPlus, CareWatch, GoWatch790 }

	/**
	 * GoWatch820i until a row is chosen.
	 */
	DeviceModel selectedModel = DeviceModel.GoWatch820i;
	DeviceInfo pendingDevice = null;
	Handler callbackHandler = new SelectBackHandler(this);
	private ProgressDialogHelper uploadHelper = new ProgressDialogHelper(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectnewdevice);
		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		for (DeviceModel model : DeviceModel.values()) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("Image", DeviceActivity.deviceImages[model.ordinal()]);
			row.put("Name", getString(DeviceActivity.deviceNames[model.ordinal()]));
			rows.add(row);
		}
		ListView list = (ListView) findViewById(R.id.lv_select_device);
		list.setAdapter(new SimpleAdapter(this, rows, R.layout.listview_device, new String[] { "Image", "Name" },
				new int[] { R.id.img_device_item, R.id.tv_device_item_name }));
		list.setOnItemClickListener(new SelectDeviceItemClickListener(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request 8193 continues; a cancel leaves the list open.
		if (requestCode == 8193 && resultCode == RESULT_OK)
			startDeviceSearch();
	}

	final void startDeviceSearch() {
		String name = getString(DeviceActivity.deviceNames[selectedModel.ordinal()]);
		String label;
		DialogInterface.OnClickListener pairAgain;
		// 820i and 790 skip the paired check and close this list once their search screen opens.
		switch (selectedModel) {
		case GoWatch820i:
			startActivity(new Intent(this, Searh820iDeviceActivity.class).putExtra("deviceName", name));
			finish();
			return;
		case GoWatch790:
			startActivity(new Intent(this, Searh790DeviceActivity.class).putExtra("deviceName", name));
			finish();
			return;
		case GoWatchXPRO:
			label = getString(R.string.STRING_M3_1_XPRO_WATCH);
			pairAgain = new SelectXproDialogListener(this, label);
			break;
		case GoWatch110i:
			label = getString(R.string.STRING_M3_1_110i_WATCH);
			pairAgain = new Select110iDialogListener(this, label);
			break;
		case GoWatch110iPlus:
			label = getString(R.string.STRING_M3_1_110iPlus_WATCH);
			pairAgain = new Select110iPlusDialogListener(this, label);
			break;
		default:
			label = getString(R.string.STRING_M3_1_CareWatch_WATCH);
			pairAgain = new SelectCareWatchDialogListener(this, label);
			break;
		}
		DeviceInfo paired = null;
		// The product line is compared with the enum name, e.g. "GoWatchXPRO"; when several
		// records match, the last one wins.
		for (DeviceInfo device : RunUtils.deviceManager.getDeviceInfos()) {
			if (device.getProductLine().equals(selectedModel.name()))
				paired = device;
		}
		if (paired == null) {
			showDeviceDialog(name, label);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(String.format(getString(R.string.STRING_SELECT_DEVICE_PAIRED), name))
				.setPositiveButton(R.string.STRING_BUTTON_OK, pairAgain)
				.setNegativeButton(android.R.string.cancel, null);
		// An uncommitted record adds an upload button and is kept in pendingDevice for the sync
		// callback.
		if (!paired.isCommit()) {
			pendingDevice = paired;
			builder.setNeutralButton(R.string.STRING_SELECT_DEVICE_UPLOAD, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					uploadHelper.showDialog(false);
					RunUtils.startCloudSync(SelectNewDeviceActivity.this,
							new SelectCloudSyncCallback(SelectNewDeviceActivity.this));
				}
			});
		}
		// Skipped while finishing, since the dialog cannot attach to a closing window.
		if (!isFinishing())
			builder.show();
	}

	/** Describes the chosen watch; Next opens its search screen. */
	final void showDeviceDialog(String name, String label) {
		DialogInterface.OnClickListener open;
		// The default case covers CareWatch; startDeviceSearch returns before reaching here for
		// 820i and 790.
		switch (selectedModel) {
		case GoWatchXPRO:
			open = new SelectXproOpenListener(this);
			break;
		case GoWatch110i:
			open = new Select110iOpenListener(this);
			break;
		case GoWatch110iPlus:
			open = new Select110iPlusOpenListener(this);
			break;
		default:
			open = new SelectCareWatchOpenListener(this);
			break;
		}
		if (!isFinishing())
			new AlertDialog.Builder(this).setTitle(name).setMessage(label)
					.setPositiveButton(R.string.STRING_M3_2_BTN_05, open)
					.setNegativeButton(android.R.string.cancel, null).show();
	}

	public void onBackClicked(View v) {
		// The dialog is dismissed before finishing so it does not outlive the window.
		uploadHelper.dismiss();
		finish();
	}
}
