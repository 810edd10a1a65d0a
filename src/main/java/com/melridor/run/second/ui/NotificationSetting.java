/*
 * Shows and edits notification-forwarding settings for one watch model, chosen by the "deviceName"
 * intent extra, which also picks the SharedPreferences file used. Each onResume checks whether
 * NotificationListenerForRUN is among the enabled notification listeners. If it is, the apps panel
 * is shown, the stored DeviceInfo for the model is found, and its phone and SMS switches are
 * copied into prefs. It then shows a progress dialog and starts LoadAppListRunnable on a new
 * thread. refreshList turns appList plus per-package prefs into listData. The phone and SMS
 * handlers flip a switch in the device JSON, save the device and mirror the result into prefs and
 * the button.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melridor.run.second.R;
import com.melridor.run.second.util.RunUtils;
import com.melridor.run.second.customized.NotificationAdapter;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.notification.NotificationListenerForRUN;
import com.melridor.run.second.ui.data.ProgressDialogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSetting extends Activity {

	/**
	 * Set by onResume to the first stored device whose product line equals deviceName, and read by
	 * onPhoneClicked and onSMSClicked; it stays null when no stored device matches.
	 */
	DeviceInfo currentDevice = null;

	/**
	 * Maintain the necessary data source
	 */
	private ArrayList<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Notification app list view
	 */
	private ListView listView = null;

	/**
	 * Custom notification adapter
	 */
	NotificationAdapter adapter = null;

	ProgressDialogHelper helper = new ProgressDialogHelper(this);

	boolean loading = false;

	/**
	 * Result of the most recent listener check in onResume; onNotificationClicked uses it to
	 * choose between the explanation dialog and the system settings screen.
	 */
	private boolean notificationEnabled = false;

	/**
	 * Per-model preference file holding "Notification_Phone", "Notification_SMS" and one boolean
	 * per package name, which refreshList reads.
	 */
	SharedPreferences prefs;

	private String deviceName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notificationsetting);

		// The extra must be present: a switch on a null String throws NullPointerException.
		deviceName = getIntent().getStringExtra("deviceName");
		// For example, "GoWatchXPRO" selects "Seletc_XPRO_Setting"; a name not listed below leaves
		// pref_name unchanged.
		String pref_name = "";
		switch (deviceName) {
		case "GoWatch110i":
			pref_name = "Seletc_110i_Setting";
			break;
		case "GoWatchXPRO":
			pref_name = "Seletc_XPRO_Setting";
			break;
		case "GoWatch110iPlus":
			pref_name = "Seletc_110i_Plus_Setting";
			break;
		case "CareWatch":
			pref_name = "Seletc_CareWatch_Setting";
			break;
		}
		// MODE_MULTI_PROCESS makes the framework reload the file when another process has written
		// to it.
		prefs = getSharedPreferences(pref_name, MODE_MULTI_PROCESS);

		loading = false;
		listView = (ListView) this.findViewById(R.id.lv_notification_item);
		adapter = new NotificationAdapter(this, listData);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new NotificationAppItemClickListener(
				this));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 通知が許可されている部その場合は ListView を有効にする
		String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
		// The secure setting lists the enabled listener components, or is null when none is set;
		// the check below is a substring match on the class name.
		String enabledNotificationListeners = Settings.Secure.getString(
				getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
		if (enabledNotificationListeners != null
				&& enabledNotificationListeners
						.contains(NotificationListenerForRUN.class.getName())) {
			// 通知許可された場合
			notificationEnabled = true;
			ImageView button = (ImageView) this
					.findViewById(R.id.tb_setNotification);
			button.setSelected(notificationEnabled);
			LinearLayout layout = (LinearLayout) this
					.findViewById(R.id.ll_notificationsetting_apps);
			layout.setVisibility(View.VISIBLE);

			// 設定を取り込む
			currentDevice = null;
			List<DeviceInfo> list = RunUtils.deviceManager.getDeviceInfos();
			// Keeps the first device whose product line matches and deletes every later match by
			// MAC address, so one record per model remains.
			for (DeviceInfo device : list) {
				if (device.getProductLine().equals(deviceName)) {
					if (currentDevice == null) {
						currentDevice = device;
					} else {
						RunUtils.deviceManager.deleteDeviceInfo(device.getMacAddress());
					}
				}

			}

			// Missing keys default to true. If no device matched, or its details are not valid
			// JSON, prefs keep their earlier values.
			if (currentDevice != null) try {
				JSONObject json = new JSONObject(currentDevice.getDetails());
				prefs.edit().putBoolean(
						"Notification_Phone",
						json.optBoolean("switchIncomingEvent",
								true)).commit();
				prefs.edit().putBoolean(
						"Notification_SMS",
						json.optBoolean("switchSMS",
								true)).commit();
			} catch (JSONException e1) {
			}

			button = (ImageView) this.findViewById(R.id.tb_setPhone);
			// The buttons are read from prefs rather than from JSON, so they still show the
			// earlier values when no device matched.
			button.setSelected(prefs.getBoolean("Notification_Phone", true));

			button = (ImageView) this.findViewById(R.id.tb_setSMS);
			button.setSelected(prefs.getBoolean("Notification_SMS", true));

			// The dialog is shown before the thread starts, so it is already up while the
			// background work runs.
			helper.showDialog(false);
			new Thread(new LoadAppListRunnable(this)).start();
		} else {
			// 通知許可されていないその場合
			notificationEnabled = false;
			ImageView button = (ImageView) this
					.findViewById(R.id.tb_setNotification);
			button.setSelected(notificationEnabled);
			LinearLayout layout = (LinearLayout) this
					.findViewById(R.id.ll_notificationsetting_apps);
			// INVISIBLE hides the app panel but keeps its space in the layout.
			layout.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Used to update the ListView
	 */
	final void refreshList() {
		// 更新前に前回の記録を消し
		listData.clear();

		// Each app becomes a map of its package name and its "isEnable" pref, read under the
		// package name with a default of false. appList must be non-null before this loop runs.
		for (AppInfo info : appList) {
			// 各アプリはオブジェクトにカプセル化さ
			HashMap<String, Object> object = new HashMap<String, Object>();
			object.put("packagename", info.packageName);
			object.put("isEnable",
					prefs.getBoolean(info.packageName, false));
			listData.add(object);
		}

		// The list is rebuilt on the calling thread, and the view refresh is posted to the UI
		// thread through NotificationRefreshRunnable.
		runOnUiThread(new NotificationRefreshRunnable(this));

	}

	/**
	 * Flips "switchIncomingEvent", where a missing key counts as true. For example, details "{}"
	 * give enable = true, so false is stored, and the pref and button also become false.
	 */
	public void onPhoneClicked(View view) {
		try {
			JSONObject json = new JSONObject(currentDevice.getDetails());
			boolean enable = json.optBoolean(
					"switchIncomingEvent", true);

			if (!enable) {
				json.put("switchIncomingEvent", true);
			} else {
				json.put("switchIncomingEvent", false);
			}

			// The JSON is written back to the device before it is saved under its MAC address.
			currentDevice.setDetails(json.toString());
			// 設定を保存します
			RunUtils.deviceManager.saveDeviceInfo(currentDevice, currentDevice.getMacAddress());

			prefs.edit().putBoolean("Notification_Phone", !enable).commit();

			ImageView button = (ImageView) this
					.findViewById(R.id.tb_setPhone);
			button.setSelected(!enable);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same toggle as onPhoneClicked, for the "switchSMS" key and the "Notification_SMS" pref.
	 */
	public void onSMSClicked(View view) {
		try {
			JSONObject json = new JSONObject(currentDevice.getDetails());
			boolean enable = json.optBoolean(
					"switchSMS", true);

			if (!enable) {
				json.put("switchSMS", true);
			} else {
				json.put("switchSMS", false);
			}

			currentDevice.setDetails(json.toString());
			// 設定を保存します
			RunUtils.deviceManager.saveDeviceInfo(currentDevice, currentDevice.getMacAddress());
			prefs.edit().putBoolean("Notification_SMS", !enable).commit();

			ImageView button = (ImageView) this
					.findViewById(R.id.tb_setSMS);
			button.setSelected(!enable);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void onBackClicked(View view) {
		this.onBackPressed();
	}

	public void onNotificationClicked(View view) {
		if (!notificationEnabled) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.STRING_ENABLE_NOTIFICATION);
			// OK goes to NotificationAccessSettingsClickListener and No goes to
			// StartUpdateServiceClickListener.
			builder.setPositiveButton(R.string.STRING_BUTTON_OK,
					new NotificationAccessSettingsClickListener(this));

			builder.setNegativeButton(R.string.STRING_BUTTON_NO,
					new StartUpdateServiceClickListener(this));

			AlertDialog dialog = builder.create();
			// Skipping show() on a finishing activity avoids attaching a window that is being torn
			// down.
			if (!isFinishing()) {
				dialog.show();
			}
		} else {
			// With access already granted, opens the notification listener settings screen
			// directly by action string.
			Intent intent = new Intent(
					"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
			startActivity(intent);
		}
	}

	/**
	 * Plain holder; refreshList reads only packageName, and label is not read in this class.
	 */
	public class AppInfo {
		public AppInfo(String label, String packagename) {
			this.label = label;
			this.packageName = packagename;
		}

		String label;
		String packageName;
	}

	List<AppInfo> appList;

}
