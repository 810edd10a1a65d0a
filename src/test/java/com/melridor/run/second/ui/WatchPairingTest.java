package com.melridor.run.second.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.melridor.run.second.R;
import com.melridor.run.second.ble.gatt.BleConnectionManager;
import com.melridor.run.second.ble.gatt.CareWatchConfig;
import com.melridor.run.second.ble.gatt.Watch110iConfig;
import com.melridor.run.second.ble.gatt.Watch110iPlusConfig;
import com.melridor.run.second.ble.gatt.XProConfig;
import com.melridor.run.second.notification.NotificationListenerForRUN;
import com.melridor.run.second.util.RunUtils;
import com.melridor.standin.watch.Watch;
import com.melridor.standin.watch.WatchShadows;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Each model's search screen as the model list opens it, against the stand-in watches and cloud. */
public class WatchPairingTest extends WatchTestBase {

	<T extends Activity> T search(Class<T> screen, int name) {
		return open(screen, searchIntent(screen, name));
	}

	Intent searchIntent(Class<? extends Activity> screen, int name) {
		return new Intent(app, screen).putExtra("deviceName", app.getString(name));
	}

	/** Next: the first press shows how to get the watch ready, the second one searches. */
	static void next(Activity screen) {
		View next = screen.findViewById(R.id.btn_searchdevice_bottom_btn_next_x_pro);
		(next != null ? next : screen.findViewById(R.id.btn_searchdevice_bottom_btn_next)).performClick();
	}

	static void back(Activity screen) {
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Notification access allowed at the prompt the screen shows on leaving: the system starts the listener, the
	 * screen closes (the 110i's on a second back), the home shows again and the watch gets the next SMS.
	 */
	void accessAllowedThenAnSmsReaches(Activity screen, BleConnectionManager link, Watch watch) throws Exception {
		waitFor("the notification access prompt", () -> app.getString(R.string.STRING_ENABLE_NOTIFICATION).equals(message(dialog())));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
				new ComponentName(app, NotificationListenerForRUN.class).flattenToString());
		listenerStarts();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		if (settings.requestCode >= 0)
			shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		else
			back(screen);
		assertTrue(screen.isFinishing());
		open(MyActivitiesActivity.class, new Intent(app, MyActivitiesActivity.class));

		waitFor("the new watch connected", link::isConnected);
		idle(1000);
		// a text of its own: the same one again within 2 s would be dropped as a repeat
		smsArrives("+15550123", "Paired " + watch.address);
		assertEquals(asList("1:+15550123:Paired " + watch.address), watch.messages);
	}

	@Test
	public void the110iIsStoredAndUploadedOnceTheScanFindsIt() throws Exception {
		Watch watch = watch(Watch.Model.W110I, "00:07:80:11:00:01");
		Searh110iDeviceActivity screen = search(Searh110iDeviceActivity.class, R.string.STRING_M3_1_110i);
		next(screen);
		next(screen);

		waitFor("the 110i in the cloud", () -> inCloud().contains("GoWatch110i 00:07:80:11:00:01"));
		assertEquals(asList("GoWatch110i 00:07:80:11:00:01"), stored());
		back(screen);
		accessAllowedThenAnSmsReaches(screen, Watch110iConfig.DEVICE_CONFIG, watch);
	}

	/** The search runs its first scan and three more, 3 s each, finds nothing, shows the error screen and stores nothing. */
	static void searchFindsNothing(Activity screen) throws Exception {
		next(screen);
		next(screen);
		for (int scan = 0; scan < 4; scan++) {
			scanStarted();
			idle(3000);
		}
		idle(0);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_searchdevice_bottom_btn_error_x_pro).getVisibility());
		assertTrue(stored().isEmpty());
	}

	@Test
	public void aSearchThatFindsNothingOffersARetry() throws Exception {
		Searh110iDeviceActivity screen = search(Searh110iDeviceActivity.class, R.string.STRING_M3_1_110i);
		searchFindsNothing(screen);

		watch(Watch.Model.W110I, "00:07:80:11:00:02");
		screen.onSearchDeviceBottonRetryClicked(null);
		waitFor("the 110i stored", () -> stored().contains("GoWatch110i 00:07:80:11:00:02"));
	}

	@Test
	public void the110iPlusBondsWithThePinTypedIsHandedToTheConnectionAndUploaded() throws Exception {
		Watch watch = watch(Watch.Model.W110I_PLUS, "00:07:80:12:00:01");
		Searh110iPlusDeviceActivity screen = search(Searh110iPlusDeviceActivity.class, R.string.STRING_M3_1_110iPlus);
		next(screen);
		next(screen);
		scanStarted();
		idle(3000);
		typeIn(dialog(), "1234");

		// stored, handed to the connection, then uploaded
		waitFor("the 110iPlus stored", () -> stored().equals(asList("GoWatch110iPlus 00:07:80:12:00:01")));
		assertTrue(watch.bonded);
		waitFor("the hand-over to the connection", () -> handedOver(NotificationListenerForRUN.ACTION_CONNECT_110IPLUS_DEVICE) != null);
		assertEquals(watch.address, handedOver(NotificationListenerForRUN.ACTION_CONNECT_110IPLUS_DEVICE).getAddress());
		waitFor("the 110iPlus in the cloud", () -> inCloud().contains("GoWatch110iPlus 00:07:80:12:00:01"));
		back(screen);
		accessAllowedThenAnSmsReaches(screen, Watch110iPlusConfig.DEVICE_CONFIG, watch);
	}

	/** The watch a screen broadcast for connecting. */
	BluetoothDevice handedOver(String action) {
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				return intent.getParcelableExtra("connectinfo");
		return null;
	}

	@Test
	public void theCareWatchBondsWhenItAsksAndThePinIsTypedAndIsUploaded() throws Exception {
		Watch watch = watch(Watch.Model.CARE_WATCH, "00:07:80:13:00:01");
		// waiting for the phone to pair, it doesn't advertise
		watch.advertises = false;
		SearhCareWatchDeviceActivity screen = search(SearhCareWatchDeviceActivity.class, R.string.STRING_M3_1_CareWatch);
		next(screen);
		next(screen);
		scanStarted();
		WatchShadows.askToPair(watch);
		idle(0);
		typeIn(dialog(), "1234");

		waitFor("the CareWatch stored", () -> stored().equals(asList("CareWatch 00:07:80:13:00:01")));
		assertTrue(watch.bonded);
		waitFor("the CareWatch in the cloud", () -> inCloud().contains("CareWatch 00:07:80:13:00:01"));
		// after the login it leaves, asking first for access to the notifications it forwards
		accessAllowedThenAnSmsReaches(screen, CareWatchConfig.profile, watch);
	}

	/** A CareWatch paired before: the search drops its old bond, and the watch that asks again at once gets the code asked for. */
	@Test
	public void aCareWatchStillBondedAsksAgainAndItsCodeIsAskedFor() throws Exception {
		Watch watch = watch(Watch.Model.CARE_WATCH, "00:07:80:13:00:02");
		watch.advertises = false;
		watch.bonded = true;
		SearhCareWatchDeviceActivity screen = search(SearhCareWatchDeviceActivity.class, R.string.STRING_M3_1_CareWatch);
		next(screen);
		next(screen);
		WatchShadows.askToPair(watch);
		idle(0);
		assertFalse(watch.bonded);
		assertEquals(app.getString(R.string.STRING_M3_2_PAIR_INPUT), message(dialog()));
		typeIn(dialog(), "1234");
		waitFor("the CareWatch stored", () -> stored().equals(asList("CareWatch 00:07:80:13:00:02")));
	}

	/** The address that an earlier visit's bond left is no bond of this search: one that finds nothing ends in the error screen. */
	@Test
	public void aCareWatchSearchThatFindsNothingDoesNotTakeAnEarlierBond() throws Exception {
		SearhCareWatchDeviceActivity.deviceAddress = "00:07:80:13:00:03";
		SearhCareWatchDeviceActivity screen = search(SearhCareWatchDeviceActivity.class, R.string.STRING_M3_1_CareWatch);
		searchFindsNothing(screen);
	}

	/** Leaving while the search scans ends the scan, and no retry starts one again later. */
	@Test
	public void leavingTheCareWatchSearchWhileItScansEndsTheScan() throws Exception {
		ActivityController<SearhCareWatchDeviceActivity> controller = Robolectric.buildActivity(SearhCareWatchDeviceActivity.class,
				searchIntent(SearhCareWatchDeviceActivity.class, R.string.STRING_M3_1_CareWatch)).setup();
		next(controller.get());
		next(controller.get());
		scanStarted();
		controller.pause().stop().destroy();
		assertFalse(scanning());

		idle(3000);
		Thread.sleep(200);
		assertFalse(scanning());
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("android.bluetooth.device.action.PAIRING_REQUEST")));
	}

	@Test
	public void theXproBondsTheWatchWithTheStrongestSignal() throws Exception {
		Watch far = watch(Watch.Model.XPRO, "00:07:80:14:00:01");
		far.rssi = -85;
		Watch near = watch(Watch.Model.XPRO, "00:07:80:14:00:02");
		near.rssi = -45;
		SearhXPRODeviceActivity screen = search(SearhXPRODeviceActivity.class, R.string.STRING_M3_1_XPRO);
		next(screen);
		next(screen);
		scanStarted();
		idle(3000);
		// the PIN is asked for once the bond has been quiet for 10 s
		idle(10000);
		typeIn(dialog(), near.pin);

		waitFor("the strongest X-PRO in the cloud", () -> inCloud().contains("GoWatchXPRO 00:07:80:14:00:02"));
		assertTrue(near.bonded);
		assertFalse(far.bonded);
		assertEquals(asList("GoWatchXPRO 00:07:80:14:00:02"), stored());
		accessAllowedThenAnSmsReaches(screen, XProConfig.profile, near);
	}

	@Test
	public void the820iPairsWithTheCodeItShowsAndRefusesAnother() throws Exception {
		Watch watch = watch(Watch.Model.W820I, "00:07:80:18:00:01");
		Searh820iDeviceActivity screen = search(Searh820iDeviceActivity.class, R.string.STRING_M3_1_820i);
		next(screen);
		next(screen);
		idle(3000);
		Pairing820iDeviceActivity pairing = opened(screen, Pairing820iDeviceActivity.class);

		pairing.codeInput.setText("4321");
		idle(0);
		assertEquals(View.VISIBLE, pairing.findViewById(R.id.tv_pairing820idevic_error).getVisibility());
		assertFalse(watch.paired);

		pairing.codeInput.setText("1234");
		idle(0);
		assertTrue(watch.paired);
		waitFor("the 820i in the cloud", () -> inCloud().contains("GoWatch820i 00:07:80:18:00:01"));
		assertEquals(asList("GoWatch820i 00:07:80:18:00:01"), stored());
		JSONObject details = new JSONObject(RunUtils.deviceManager.getDeviceInfos().get(0).getDetails());
		assertEquals("1234", details.getString("pairCode"));
		assertEquals(watch.firmware, details.getString("firmwareVersion"));
		waitFor("the device list", () -> pairing.isFinishing());
		assertEquals(DeviceActivity.class.getName(), shadowOf(pairing).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void the790IsPickedByItsScanRecordAndBonded() throws Exception {
		Watch watch = watch(Watch.Model.W790, "00:07:80:79:00:01");
		watch.pin = null;
		Watch lookalike = watch(Watch.Model.W790, "00:07:80:79:00:02");
		lookalike.pin = null;
		lookalike.scanRecord = new byte[0];
		Searh790DeviceActivity screen = search(Searh790DeviceActivity.class, R.string.STRING_M3_1_790);
		next(screen);
		scanStarted();
		idle(3000);
		idle(WatchShadows.BOND_MS);

		assertTrue(watch.bonded);
		assertFalse(lookalike.bonded);
		assertEquals(watch.address, handedOver(NotificationListenerForRUN.ACTION_CONNECT_790_DEVICE).getAddress());
	}
}
