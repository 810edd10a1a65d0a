/*
 * Shows each paired watch whose product line names a DeviceType, built into adapter rows keyed
 * Image, Name and State, plus Type. onResume rebuilds the list and posts refreshTask to handler,
 * and onPause removes it. The four connection flags are read each time refreshDevices rebuilds the
 * rows.
 */
package com.melridor.run.second.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.melridor.run.second.R;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.util.RunUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The paired watches from the local store with their connection state; a tap opens the model's
 * detail screen. DeviceStatusPoller refreshes the list whenever a connection changes.
 */
public class DeviceActivity extends MenuActivity {

	/**
	 * valueOf matches the product line string exactly, so these names must equal it. Their order
	 * is the index into both arrays below.
	 */
	enum DeviceType { GoWatch820i, GoWatchXPRO, GoWatch110i, GoWatch110iPlus, CareWatch, GoWatch790 }

	/** Indexed by DeviceType ordinal. */
	static final int[] deviceImages = { R.drawable.bg_device_820i, R.drawable.bg_device_xpro,
			R.drawable.bg_device_gw110i, R.drawable.bg_device_gw110i, R.drawable.bg_device_gw110i,
			R.drawable.bg_device_790 };
	/**
	 * Adding a type needs an entry in both arrays at its ordinal position.
	 */
	static final int[] deviceNames = { R.string.STRING_M3_1_820i, R.string.STRING_M3_1_XPRO,
			R.string.STRING_M3_1_110i, R.string.STRING_M3_1_110iPlus, R.string.STRING_M3_1_CareWatch,
			R.string.STRING_M3_1_790 };

	ArrayList<HashMap<String, Object>> deviceList = new ArrayList<HashMap<String, Object>>();
	Handler handler = new Handler();
	Runnable refreshTask = new DeviceStatusPoller(this);
	boolean xproState = false;
	boolean watch110iState = false;
	boolean watch110iPlusState = false;
	boolean careWatchState = false;
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMenuContent(R.layout.activity_device, new LinearLayout(this), MenuPage.Devices);
		adapter = new SimpleAdapter(this, deviceList, R.layout.listview_device,
				new String[] { "Image", "Name", "State" },
				new int[] { R.id.img_device_item, R.id.tv_device_item_name, R.id.tv_device_item_state });
		ListView list = (ListView) findViewById(R.id.lv_device_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new DeviceItemClickListener(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshDevices();
		handler.post(refreshTask);
	}

	@Override
	protected void onPause() {
		// Removed before super so that no poll runs while the screen is paused.
		handler.removeCallbacks(refreshTask);
		super.onPause();
	}

	final void refreshDevices() {
		// The same list object is cleared and refilled because the adapter holds it.
		deviceList.clear();
		for (DeviceInfo device : RunUtils.deviceManager.getDeviceInfos()) {
			DeviceType type;
			try {
				type = DeviceType.valueOf(device.getProductLine());
			} catch (IllegalArgumentException e) {
				// A product line that names no DeviceType is skipped.
				continue;
			}
			// The 820i and 790 never count as connected here.
			boolean connected = (type == DeviceType.GoWatchXPRO && xproState)
					|| (type == DeviceType.GoWatch110i && watch110iState)
					|| (type == DeviceType.GoWatch110iPlus && watch110iPlusState)
					|| (type == DeviceType.CareWatch && careWatchState);
			HashMap<String, Object> row = new HashMap<String, Object>();
			// Type is bound to no view; the adapter shows only Image, Name and State.
			row.put("Type", type);
			row.put("Image", deviceImages[type.ordinal()]);
			row.put("Name", getString(deviceNames[type.ordinal()]));
			// Only the four watches kept connected in the background have a state to show.
			row.put("State", type == DeviceType.GoWatch820i || type == DeviceType.GoWatch790 ? ""
					: getString(connected ? R.string.STRING_M3_1_CONN : R.string.STRING_M3_1_DISCONN));
			deviceList.add(row);
		}
		adapter.notifyDataSetChanged();
	}

	public void onAddDeviceClicked(View v) {
		startActivity(new Intent(this, SelectNewDeviceActivity.class));
	}

	public void onBuyDeviceClicked(View v) {
		startActivity(new Intent(this, NewDeviceRecommendActivity.class));
	}
}
