package com.melridor.run.second.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melridor.run.second.ble.gatt.BleConnectionManager;
import com.melridor.run.second.ble.gatt.BleManager;
import com.melridor.run.second.ble.gatt.CareWatchConfig;
import com.melridor.run.second.ble.gatt.Watch110iConfig;
import com.melridor.run.second.ble.gatt.Watch110iPlusConfig;
import com.melridor.run.second.ble.gatt.Watch790Config;
import com.melridor.run.second.ble.gatt.XProConfig;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.data.HealthDataDao;
import com.melridor.run.second.data.MemberProfile;
import com.melridor.run.second.notification.NotificationListenerForRUN;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;
import com.melridor.run.second.util.ScanFlags;
import com.melridor.standin.cloud.CloudServer;
import com.melridor.standin.watch.Watch;
import com.melridor.standin.watch.WatchShadows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app as a login leaves it, with Bluetooth on, the stand-in cloud and the stand-in watches in reach
 * (Watch.AIR). The app's own classes are instrumented so that their System.currentTimeMillis() reads the
 * clock their handlers run on; that clock starts at the wall time, as on a phone that has been on a while.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WatchShadows.Adapter.class, WatchShadows.Device.class, WatchShadows.Gatt.class },
		instrumentedPackages = "com.melridor.run.second")
public abstract class WatchTestBase {
	static final BleConnectionManager[] CONNECTIONS = { Watch110iConfig.DEVICE_CONFIG, Watch110iPlusConfig.DEVICE_CONFIG,
			CareWatchConfig.profile, XProConfig.profile, Watch790Config.DEVICE_CONFIG };

	final Application app = RuntimeEnvironment.getApplication();
	final CloudServer server = new CloudServer();
	CloudSeed account;

	@Before
	public void signedInWithBluetoothOn() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		server.start();
		// a fresh process: nothing cached from another test
		GlobalState.accountName = null;
		GlobalState.sessionInfo = null;
		Searh110iDeviceActivity.targetAddress = "";
		Searh110iPlusDeviceActivity.deviceAddress = "";
		SearhCareWatchDeviceActivity.deviceAddress = "";
		ScanFlags.scanInProgress = false;
		account = CloudSeed.signedIn(app, "runner@example.com", "password1");
		RunUtils.deviceManager = new HealthDataDao(app);
		RunUtils.deviceManager.open();
		RunUtils.userSettings = new MemberProfile();
		RunUtils.userSettings.setUsername("runner@example.com");
		RunUtils.deviceManager.saveMemberProfile(RunUtils.userSettings);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void closeEverything() throws InterruptedException {
		Screens.appThreadsDone(() -> idle(100));
		// only what a test started (a disconnect runs the garbage collector)
		for (BleConnectionManager connection : CONNECTIONS) {
			if (connection.getContext() != null)
				connection.uninit();
			connection.setServiceContext(null);
			connection.setAppContext(null);
		}
		if (BleManager.getContext() != null)
			BleManager.close();
		BleManager.setContext(null);
		ScanFlags.appContext = null;
		Watch.AIR.clear();
		RunUtils.deviceManager.close2();
		server.stop();
	}

	static Watch watch(Watch.Model model, String address) {
		Watch watch = new Watch(model, address);
		Watch.AIR.add(watch);
		return watch;
	}

	/** A watch as its pairing left it: stored with its firmware, kept for reconnecting, known to the cloud. */
	void paired(Watch watch, String productLine, String prefs) throws Exception {
		DeviceInfo device = new DeviceInfo();
		device.setProductLine(productLine);
		device.setMacAddress(watch.address);
		device.setGid(Integer.parseInt(account.gid));
		// only the 820i's pairing keeps its code and time
		boolean code = watch.model == Watch.Model.W820I;
		device.setDetails(new JSONObject().put("pairCode", code ? "1234" : "").put("pairTime", code ? "1700000000" : "")
				.put("serialNumber", "").put("firmwareVersion", watch.firmware).toString());
		device.setLastSyncTime(new Date());
		device.setUuid("");
		RunUtils.deviceManager.saveDeviceInfo(device, watch.address);
		if (prefs != null)
			app.getSharedPreferences(prefs, Context.MODE_MULTI_PROCESS).edit().putString("macAddress", watch.address).commit();
		account.device(productLine, watch.address);
	}

	/** The system binds the notification listener, which connects the watches kept for reconnecting. */
	static void listenerStarts() {
		Robolectric.buildService(NotificationListenerForRUN.class).create();
		idle(1000);
	}

	/** The cloud API as it was before the last screen opened; the screen's own login replaces it. */
	static Object apiBeforeOpening;

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		apiBeforeOpening = GlobalState.userInfo;
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Waits, as a user reading the screen does, for the login that a device screen starts on opening: a login
	 * rewrites the stored account, and a second one meanwhile reads it half written.
	 */
	static void screenLoggedIn() throws InterruptedException {
		waitFor("the screen's login", () -> GlobalState.userInfo != apiBeforeOpening);
	}

	/** The screen that another one started. */
	static <T extends Activity> T opened(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return open(screen, intent);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets time pass while the app's threads (scans, logins, cloud requests) do their part. */
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle(100);
			Thread.sleep(20);
		}
		assertTrue(what, done.getAsBoolean());
	}

	/** Waits for a scan that the screen starts on its own thread. */
	static void scanStarted() throws InterruptedException {
		waitFor("a scan", WatchTestBase::scanning);
	}

	static boolean scanning() {
		return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		CharSequence message = dialog == null ? null : shadowOf(dialog).getMessage();
		return message == null ? null : message.toString();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle(0);
	}

	/** Types into the dialog's field and presses OK. */
	static void typeIn(AlertDialog dialog, String text) {
		field(dialog.getWindow().getDecorView()).setText(text);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	private static EditText field(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText field = field(((ViewGroup) view).getChildAt(i));
			if (field != null)
				return field;
		}
		return null;
	}

	/** A GSM SMS-DELIVER PDU with a UCS-2 body. */
	static byte[] pdu(String from, String body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String digits = from.replace("+", "");
		out.write(0);
		out.write(0x04);
		out.write(digits.length());
		out.write(from.startsWith("+") ? 0x91 : 0x81);
		for (int i = 0; i < digits.length(); i += 2)
			out.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | digits.charAt(i) - '0');
		out.write(0);
		out.write(0x08);
		out.write(new byte[] { 0x52, 0x10, 0x11, 0x21, 0x43, 0x00, 0x00 }, 0, 7);
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		out.write(text.length);
		out.write(text, 0, text.length);
		return out.toByteArray();
	}

	void smsArrives(String from, String body) {
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu(from, body) })
				.putExtra("format", "3gpp"));
		idle(0);
	}

	static List<String> stored() {
		List<String> devices = new ArrayList<String>();
		for (DeviceInfo device : RunUtils.deviceManager.getDeviceInfos())
			devices.add(device.getProductLine() + " " + device.getMacAddress());
		return devices;
	}

	List<String> inCloud() {
		List<String> devices = new ArrayList<String>();
		try {
			JSONArray rows = account.get("v20140704/fit/" + account.gid + "/members/devices");
			for (int i = 0; i < rows.length(); i++)
				devices.add(rows.getJSONObject(i).getString("productLine") + " " + rows.getJSONObject(i).getString("macAddress"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return devices;
	}
}
