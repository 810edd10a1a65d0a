/*
 * Robolectric tests, built on WatchTestBase's simulated Watch devices, that run
 * NotificationListenerForRUN as a service and check what each paired watch records in its messages
 * list. Each watch model has its own SharedPreferences file of switches, keyed by app package or
 * by Notification_SMS and Notification_Phone; the listener sends a source only to the watches
 * whose file enables it. post hands a StatusBarNotification straight to the listener, SMS come in
 * through smsArrives, and calls come from the shadow TelephonyManager. Messages are expected as
 * type:sender:text, with type 0 for apps, 1 for SMS, 2 for a ringing call and 3 for its end.
 * commands and commandSent read the raw frames that a watch received.
 */
package com.melridor.run.second.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.melridor.run.second.R;
import com.melridor.run.second.ble.gatt.BleConnectionManager;
import com.melridor.run.second.ble.gatt.CareWatchConfig;
import com.melridor.run.second.ble.gatt.Watch110iConfig;
import com.melridor.run.second.ble.sync.RunSyncServiceFor110i;
import com.melridor.run.second.notification.NotificationListenerForRUN;
import com.melridor.run.second.util.RunUtils;
import com.melridor.standin.watch.Watch;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** Notifications, SMS and calls on their way to the paired watches, the settings that pick them, and the links behind them. */
public class NotificationForwardingTest extends WatchTestBase {
	/**
	 * Serves both as the posting app's package and as its switch key in a watch's prefs.
	 */
	static final String CHAT = "com.example.chat";

	/**
	 * Set by listenerRuns; post needs it to be set first.
	 */
	NotificationListenerForRUN listener;

	@After
	public void noBluetoothEvent() {
		// Puts RunUtils.lastSyncTime back to -1, so the next test does not start with a value left
		// over from this one.
		RunUtils.lastSyncTime = -1;
	}

	void listenerRuns() {
		// Only create() runs; the stored watches are expected to connect from there, and
		// idle(1000) comes before any other test step.
		listener = Robolectric.buildService(NotificationListenerForRUN.class).create().get();
		idle(1000);
	}

	void post(String packageName, String title, String text) {
		// Notification.Builder with a channel id, plus a small icon, which a built notification
		// needs.
		Notification notification = new Notification.Builder(app, "messages").setSmallIcon(R.drawable.notification_icon_on)
				.setContentTitle(title).setContentText(text).build();
		// Package, op package, id 1, no tag, uid 10123, pid 0, the notification, the current user,
		// no group key, and the post time now.
		listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, 10123, 0, notification,
				Process.myUserHandle(), null, System.currentTimeMillis()));
		idle(0);
	}

	void switchOn(String prefs, String key) {
		// Uses commit rather than apply, so the value is written before the next step reads it.
		app.getSharedPreferences(prefs, Context.MODE_MULTI_PROCESS).edit().putBoolean(key, true).commit();
	}

	/**
	 * Registers a package. When launchable, it also resolves for the MAIN/LAUNCHER intent, which
	 * is what lets the settings screen list it.
	 */
	void install(String packageName, boolean launchable) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.name = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
		if (launchable) {
			ResolveInfo launcher = new ResolveInfo();
			launcher.activityInfo = new ActivityInfo();
			launcher.activityInfo.packageName = packageName;
			launcher.activityInfo.name = packageName + ".Main";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
		}
	}

	@Test
	public void theSettingsScreenAsksForAccessThenKeepsEachSwitchInTheWatchDetailsAndPrefs() throws Exception {
		paired(watch(Watch.Model.W110I, "00:07:80:11:00:01"), "GoWatch110i", "Seletc_110i_Setting");
		install(CHAT, true);
		// The daemon has no launcher entry but its switch is on; the test expects that key to be
		// gone once the screen saves.
		install("com.example.daemon", false);
		switchOn("Seletc_110i_Setting", "com.example.daemon");
		listenerRuns();
		DeviceActivity list = open(DeviceActivity.class, new Intent(app, DeviceActivity.class));
		// The first row of the device list opens the 110i detail screen.
		shadowOf((ListView) list.findViewById(R.id.lv_device_list)).performItemClick(0);
		Device110iDetailActivity detail = opened(list, Device110iDetailActivity.class);
		detail.onSettingNotificationClicked(null);
		ActivityController<NotificationSetting> controller = Robolectric.buildActivity(NotificationSetting.class,
				shadowOf(detail).getNextStartedActivity()).setup();
		NotificationSetting screen = controller.get();

		// without access the apps stay hidden and the switch leads to the system setting
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.ll_notificationsetting_apps).getVisibility());
		screen.findViewById(R.id.tb_setNotification).performClick();
		// The positive button of the access dialog is expected to lead to the system's
		// notification-listener settings.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());

		// Grants access by naming the listener component in the secure setting.
		Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
				new ComponentName(app, NotificationListenerForRUN.class).flattenToString());
		// Pausing and resuming makes the screen check access again and show the app list.
		controller.pause().resume();
		ListView apps = (ListView) screen.findViewById(R.id.lv_notification_item);
		// Expects exactly one app, the launchable one.
		waitFor("the app list", () -> apps.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_notificationsetting_apps).getVisibility());
		assertTrue(screen.findViewById(R.id.tb_setPhone).isSelected());
		assertTrue(screen.findViewById(R.id.tb_setSMS).isSelected());

		// Turns SMS off and the chat app on.
		screen.findViewById(R.id.tb_setSMS).performClick();
		shadowOf(apps).performItemClick(0);
		SharedPreferences prefs = app.getSharedPreferences("Seletc_110i_Setting", Context.MODE_MULTI_PROCESS);
		JSONObject details = new JSONObject(RunUtils.deviceManager.getDeviceInfos().get(0).getDetails());
		// Each default is the opposite of the expected value, so a missing key fails: SMS off,
		// phone on, chat on, daemon key removed.
		assertEquals(asList(false, true, true, false), asList(prefs.getBoolean("Notification_SMS", true),
				prefs.getBoolean("Notification_Phone", false), prefs.getBoolean(CHAT, false), prefs.contains("com.example.daemon")));
		// The same switches are also written into the stored device's details JSON.
		assertEquals(asList(false, true), asList(details.getBoolean("switchSMS"), details.getBoolean(CHAT)));
		assertFalse(screen.findViewById(R.id.tb_setSMS).isSelected());
		assertEquals(true, ((Map<?, ?>) apps.getAdapter().getItem(0)).get("isEnable"));
	}

	/** An app switched on for one watch reaches that watch alone, framed and acknowledged, as the default source. */
	@Test
	public void anAppNotificationReachesOnlyTheWatchesThatTakeThatApp() throws Exception {
		Watch w110i = watch(Watch.Model.W110I, "00:07:80:11:00:01");
		Watch care = watch(Watch.Model.CARE_WATCH, "00:07:80:13:00:01");
		paired(w110i, "GoWatch110i", "Seletc_110i_Setting");
		paired(care, "CareWatch", "Seletc_CareWatch_Setting");
		switchOn("Seletc_110i_Setting", CHAT);
		listenerRuns();
		// The care watch is connected, so its empty message list comes from its settings and not
		// from being out of reach.
		assertTrue(CareWatchConfig.profile.isConnected());

		post(CHAT, "Anna", "See you at the track");
		assertEquals(asList("0:Anna:See you at the track"), w110i.messages);
		assertTrue(care.messages.isEmpty());
		// A package whose switch is off adds nothing.
		post("com.example.other", "Shop", "Sale today");
		assertEquals(1, w110i.messages.size());
	}

	/** The same text from the same source within 2 s goes once; after that it goes again. */
	@Test
	public void aRepeatWithinTwoSecondsIsDropped() throws Exception {
		Watch watch = watch(Watch.Model.W110I, "00:07:80:11:00:01");
		paired(watch, "GoWatch110i", "Seletc_110i_Setting");
		switchOn("Seletc_110i_Setting", CHAT);
		listenerRuns();

		// The first post goes out at time 0. The repeat at 1.5 s is dropped, and the third post at
		// 4 s goes out again.
		post(CHAT, "Ben", "Track at six");
		idle(1500);
		post(CHAT, "Ben", "Track at six");
		idle(500);
		assertEquals(asList("0:Ben:Track at six"), watch.messages);
		idle(2000);
		post(CHAT, "Ben", "Track at six");
		assertEquals(asList("0:Ben:Track at six", "0:Ben:Track at six"), watch.messages);
	}

	/** While a sync moves data the watch gets no notification; once the sync is over they flow again. */
	@Test
	public void noNotificationGoesOutWhileASyncRuns() throws Exception {
		Watch watch = watch(Watch.Model.W110I, "00:07:80:11:00:01");
		paired(watch, "GoWatch110i", "Seletc_110i_Setting");
		// the watch stops answering after the start of the transfer, so the sync lasts until its timeout
		watch.records.hangAt = 0x43;
		switchOn("Seletc_110i_Setting", CHAT);
		listenerRuns();
		// the system binds the screen to the app's sync service
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RunSyncServiceFor110i.class),
				Robolectric.buildService(RunSyncServiceFor110i.class).create().get().onBind(new Intent()));
		DeviceActivity list = open(DeviceActivity.class, new Intent(app, DeviceActivity.class));
		shadowOf((ListView) list.findViewById(R.id.lv_device_list)).performItemClick(0);
		Device110iDetailActivity detail = opened(list, Device110iDetailActivity.class);
		screenLoggedIn();
		detail.onSyncClicked(null);
		// Returns RESULT_OK to the activity that the sync click started, which lets the sync go
		// on.
		shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_OK, new Intent());

		// the sync's 1 s timeouts run on the looper's clock: let it pass slower than the cloud calls on real threads
		for (int i = 0; i < 2000 && !commandSent(watch, 0x38); i++) {
			idle(10);
			Thread.sleep(20);
		}
		// The failure message carries the syncing flag, the dialog text and every command sent,
		// for diagnosis.
		assertTrue("the transfer started while syncing (" + detail.syncing + ", " + message(dialog()) + "), sent: " + commands(watch),
				detail.syncing && commandSent(watch, 0x38));
		// Posted while the sync runs; the final assertion expects that it was never sent, not even
		// later.
		post(CHAT, "Dana", "Hill repeats");
		waitFor("the end of the sync", () -> !detail.syncing);
		// The text differs from the one before, so the 2 s repeat filter cannot be why the first
		// one is missing.
		post(CHAT, "Dana", "Hill repeats at five");
		idle(100);
		assertEquals(asList("0:Dana:Hill repeats at five"), watch.messages);
	}

	/**
	 * Iterates over a copy of received; each entry is the first two bytes as hex, with 00 as the
	 * second byte for a one-byte frame.
	 */
	static List<String> commands(Watch watch) {
		List<String> commands = new ArrayList<String>();
		for (byte[] frame : new ArrayList<byte[]>(watch.received))
			commands.add(String.format("%02X %02X", frame[0], frame.length > 1 ? frame[1] : 0));
		return commands;
	}

	/**
	 * A command frame has 0 in its first byte and the command in its second.
	 */
	static boolean commandSent(Watch watch, int command) {
		for (byte[] frame : new ArrayList<byte[]>(watch.received))
			if (frame.length > 1 && frame[0] == 0 && frame[1] == command)
				return true;
		return false;
	}

	/** 14 text bytes ride in the first frame, 19 in each later one; the header tells first, middle and last apart. */
	@Test
	public void aLongTextIsSplitAcrossAcknowledgedFrames() throws Exception {
		Watch watch = watch(Watch.Model.W110I, "00:07:80:11:00:01");
		paired(watch, "GoWatch110i", "Seletc_110i_Setting");
		switchOn("Seletc_110i_Setting", CHAT);
		listenerRuns();
		// Counts the frames received so far, so the traffic from connecting is left out of the
		// checks below.
		int before = watch.received.size();

		post(CHAT, "Coach", "Intervals moved to Thursday, bring spikes");
		String text = "Coach:Intervals moved to Thursday, bring spikes";
		assertEquals(asList("0:" + text), watch.messages);
		List<byte[]> frames = watch.received.subList(before, watch.received.size());
		List<Integer> types = new ArrayList<Integer>();
		// The top two bits of the first byte give the frame type: 1 for first, 3 for middle and 2
		// for last.
		for (byte[] frame : frames)
			types.add((frame[0] & 0xC0) >> 6);
		// 47 bytes: 14 + 19 + 14
		assertEquals(asList(1, 3, 2), types);
		// In the first frame, bytes 1 to 5 are expected to be 0x50, 0, 0, the text length 47, and
		// 0.
		assertEquals(asList(0x50, 0, 0, text.length(), 0), asList(frames.get(0)[1] & 0xff, (int) frames.get(0)[2],
				(int) frames.get(0)[3], (int) frames.get(0)[4], (int) frames.get(0)[5]));
		// The low five bits of the first byte are a sequence number that goes up by one, wrapping
		// at 32.
		assertEquals((frames.get(0)[0] + 1) & 0x1F, frames.get(1)[0] & 0x1F);
		// The first frame carries "Coach:Interval", 14 bytes, so the middle frame starts at the
		// text's 15th byte and takes 19 of them.
		assertEquals("s moved to Thursday", new String(frames.get(1), 1, 19, StandardCharsets.UTF_8));
	}

	/** The contacts the phone knows. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Answers with the caller's projection; the one row fills three columns, so the lookup
			// is expected to ask for exactly three.
			MatrixCursor cursor = new MatrixCursor(projection);
			// Only this number is known, with "Alice Runner" as its contact name; any other number
			// gets an empty cursor.
			if ("+15550100".equals(args[0]))
				cursor.addRow(new Object[] { 1, "Alice Runner", "alice" });
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void anSmsReachesTheWatchesThatTakeSmsWithTheSendersNameOrNumber() throws Exception {
		// Registered under the contacts authority, so the app's lookups reach this provider.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		Watch w110i = watch(Watch.Model.W110I, "00:07:80:11:00:01");
		Watch care = watch(Watch.Model.CARE_WATCH, "00:07:80:13:00:01");
		paired(w110i, "GoWatch110i", "Seletc_110i_Setting");
		paired(care, "CareWatch", "Seletc_CareWatch_Setting");
		// The care watch has SMS switched off, so only the 110i should get the texts.
		app.getSharedPreferences("Seletc_CareWatch_Setting", Context.MODE_MULTI_PROCESS).edit()
				.putBoolean("Notification_SMS", false).commit();
		listenerRuns();

		smsArrives("+15550100", "Long run on Sunday?");
		smsArrives("+15550199", "Your parcel is here");
		idle(100);
		// The known number is replaced by the contact's name, and the unknown one is shown as its
		// number.
		assertEquals(asList("1:Alice Runner:Long run on Sunday?", "1:+15550199:Your parcel is here"), w110i.messages);
		assertTrue(care.messages.isEmpty());
	}

	@Test
	public void aRingingCallAndItsEndReachTheWatchesThatTakeCalls() throws Exception {
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		Watch watch = watch(Watch.Model.W110I, "00:07:80:11:00:01");
		paired(watch, "GoWatch110i", "Seletc_110i_Setting");
		listenerRuns();

		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call from a known number, then the return to idle, which comes through as type
		// 3 with nothing after it.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550100");
		idle(100);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		idle(100);
		assertEquals(asList("2:Alice Runner", "3:"), watch.messages);
	}

	/** Bluetooth's links drop when it turns off, as the stack reports them. */
	void bluetoothTurns(boolean on) {
		// Only links that are connected and have a gatt get a disconnection report before the
		// state broadcast goes out.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
		for (BleConnectionManager connection : CONNECTIONS)
			if (!on && connection.gatt != null && connection.isConnected())
				((ShadowBluetoothGatt) Shadow.extract(connection.gatt)).notifyDisconnection(connection.getDeviceAddress());
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
				on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
		idle(0);
	}

	@Test
	public void theListenerConnectsTheStoredWatchesAndConnectsThemAgainWhenBluetoothComesBack() throws Exception {
		paired(watch(Watch.Model.W110I, "00:07:80:11:00:01"), "GoWatch110i", "Seletc_110i_Setting");
		paired(watch(Watch.Model.CARE_WATCH, "00:07:80:13:00:01"), "CareWatch", "Seletc_CareWatch_Setting");
		listenerRuns();
		assertEquals(asList(true, true), asList(Watch110iConfig.DEVICE_CONFIG.isConnected(), CareWatchConfig.profile.isConnected()));

		// the listener watches Bluetooth from 30 s on
		idle(30000);
		bluetoothTurns(false);
		// Gives the dropped links 5 s to register as disconnected.
		idle(5000);
		assertEquals(asList(false, false), asList(Watch110iConfig.DEVICE_CONFIG.isConnected(), CareWatchConfig.profile.isConnected()));
		bluetoothTurns(true);
		// 1 s, then 20 s as after any recent Bluetooth event
		idle(22000);
		assertEquals(asList(true, true), asList(Watch110iConfig.DEVICE_CONFIG.isConnected(), CareWatchConfig.profile.isConnected()));
	}

	/** A watch out of reach when the listener started: the next SMS for it reconnects it, the one after reaches it. */
	@Test
	public void aSendToADisconnectedWatchReconnectsIt() throws Exception {
		// Built directly and only added to Watch.AIR later, so the watch is out of reach when the
		// listener starts.
		Watch watch = new Watch(Watch.Model.W110I, "00:07:80:11:00:01");
		paired(watch, "GoWatch110i", "Seletc_110i_Setting");
		listenerRuns();
		assertFalse(Watch110iConfig.DEVICE_CONFIG.isConnected());

		Watch.AIR.add(watch);
		// This SMS is expected to start the reconnection and not to reach the watch itself.
		smsArrives("+15550123", "Warm-up at 7");
		idle(1000);
		assertTrue(Watch110iConfig.DEVICE_CONFIG.isConnected());
		smsArrives("+15550123", "Warm-up at 7:15");
		assertEquals(asList("1:+15550123:Warm-up at 7:15"), watch.messages);
	}
}
