/*
 * Drives the device list as the menu opens it, and the screens it leads to, against simulated
 * watches and the cloud server provided by WatchTestBase. Each test first creates and pairs its
 * watches, then, where the connection matters, starts the listener before any screen opens.
 * Screens are reached by tapping list rows or calling their click handlers directly, and dialogs
 * are answered through the base class's dialog and press helpers. The checks cover the local
 * device store, the cloud's device list, each watch's bond and step goal, the per-model setting
 * preferences and the static connection configs.
 */
package com.melridor.run.second.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.ble.gatt.CareWatchConfig;
import com.melridor.run.second.ble.gatt.Watch110iConfig;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;
import com.melridor.standin.watch.Watch;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The device list as the menu opens it, the screens it leads to, and what they do to the watches and the cloud. */
public class DeviceScreensTest extends WatchTestBase {

	/**
	 * Opens the device list with an explicit intent, the same way the menu starts it.
	 */
	DeviceActivity deviceList() {
		return open(DeviceActivity.class, new Intent(app, DeviceActivity.class));
	}

	/**
	 * Clicks a list row by position and takes the screen that click started through opened. It
	 * calls screenLoggedIn before returning, so the caller gets the screen only after that step.
	 */
	static <T extends Activity> T tap(DeviceActivity list, int row, Class<T> screen) throws InterruptedException {
		shadowOf((ListView) list.findViewById(R.id.lv_device_list)).performItemClick(row);
		T opened = opened(list, screen);
		screenLoggedIn();
		return opened;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void theListShowsTheStoredWatchesWithTheirStateAndOpensTheirScreens() throws Exception {
		// The six arrays are parallel: index i describes one watch model across all of them, and
		// their order must match the order in which the list shows the stored watches.
		Watch.Model[] models = { Watch.Model.W110I, Watch.Model.W110I_PLUS, Watch.Model.CARE_WATCH, Watch.Model.XPRO,
				Watch.Model.W820I, Watch.Model.W790 };
		String[] lines = { "GoWatch110i", "GoWatch110iPlus", "CareWatch", "GoWatchXPRO", "GoWatch820i", "GoWatch790" };
		// The last two models have no setting preferences, so paired gets null for them.
		String[] prefs = { "Seletc_110i_Setting", "Seletc_110i_Plus_Setting", "Seletc_CareWatch_Setting", "Seletc_XPRO_Setting", null, null };
		int[] names = { R.string.STRING_M3_1_110i, R.string.STRING_M3_1_110iPlus, R.string.STRING_M3_1_CareWatch,
				R.string.STRING_M3_1_XPRO, R.string.STRING_M3_1_820i, R.string.STRING_M3_1_790 };
		Class<?>[] screens = { Device110iDetailActivity.class, Device110iPlusDetailActivity.class, DeviceCareWatchDetailActivity.class,
				DeviceXPRODetailActivity.class, Device820iDetailActivity.class, Device790DetailActivity.class };
		for (int i = 0; i < models.length; i++) {
			// Gives each watch its own MAC and firmware from its index, e.g. i = 3 gives MAC
			// 00:07:80:00:00:03 and firmware "1.03". The detail screen can then be told apart by
			// its firmware text.
			Watch watch = watch(models[i], "00:07:80:00:00:0" + i);
			watch.firmware = "1.0" + i;
			paired(watch, lines[i], prefs[i]);
		}
		listenerStarts();

		DeviceActivity list = deviceList();
		ListView rows = (ListView) list.findViewById(R.id.lv_device_list);
		// One row for each stored watch, in the same order as the arrays.
		assertEquals(6, rows.getAdapter().getCount());
		for (int i = 0; i < models.length; i++) {
			HashMap<?, ?> row = (HashMap<?, ?>) rows.getAdapter().getItem(i);
			// the 820i and the 790 connect only to sync, so they show no state
			assertEquals(asList(app.getString(names[i]), i < 4 ? app.getString(R.string.STRING_M3_1_CONN) : ""),
					asList(row.get("Name"), row.get("State")));
			// The asSubclass call turns Class<?> into a class the generic bound T extends Activity
			// accepts.
			Activity detail = tap(list, i, screens[i].asSubclass(Activity.class));
			assertEquals("1.0" + i, text(detail, R.id.tv_device_detail_firmwareversion));
		}
	}

	@Test
	public void theDetailScreenShowsTheConnectionTheFirmwareTheWatchReportsAndTheLastSync() throws Exception {
		Watch watch = watch(Watch.Model.W110I, "00:07:80:11:00:01");
		paired(watch, "GoWatch110i", "Seletc_110i_Setting");
		// The firmware is changed after pairing, so the detail screen showing "1.02.07" means the
		// value comes from the connected watch rather than from the pairing record.
		watch.firmware = "1.02.07";
		listenerStarts();

		Device110iDetailActivity detail = tap(deviceList(), 0, Device110iDetailActivity.class);
		assertEquals(app.getString(R.string.STRING_M3_1_CONN), text(detail, R.id.tv_device_detail_connect_status));
		assertEquals("1.02.07", text(detail, R.id.tv_device_detail_firmwareversion));
		// The expected last-sync text is the first stored device's lastSyncTime, formatted by
		// RunUtils.formatDateTimeSeconds.
		assertEquals(RunUtils.formatDateTimeSeconds(RunUtils.deviceManager.getDeviceInfos().get(0).getLastSyncTime()),
				text(detail, R.id.tv_device_detail_lastsynctime));
	}

	@Test
	public void addingAWatchAsksToTurnBluetoothOnThenOpensTheModelsSearch() throws Exception {
		// With Bluetooth off, choosing a model must first ask to enable it.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		DeviceActivity list = deviceList();
		list.onAddDeviceClicked(null);
		SelectNewDeviceActivity models = opened(list, SelectNewDeviceActivity.class);

		// Row 2 of the model list leads to the 110i search, as checked below; row 0 leads to the
		// 820i.
		shadowOf((ListView) models.findViewById(R.id.lv_select_device)).performItemClick(2);
		Intent enable = shadowOf(models).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		// Bluetooth is switched on before the result is delivered, so the activity finds it
		// enabled when it handles RESULT_OK.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(models).receiveResult(enable, Activity.RESULT_OK, null);
		// the 110i is described first, Next goes on to its search
		press(dialog(), DialogInterface.BUTTON_POSITIVE);

		Intent search = shadowOf(models).getNextStartedActivity();
		assertEquals(Searh110iDeviceActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(app.getString(R.string.STRING_M3_1_110i), search.getStringExtra("deviceName"));
		// The model chooser finishes itself once the search has started.
		assertTrue(models.isFinishing());
	}

	@Test
	public void the820iGoesStraightToItsSearch() throws Exception {
		// Bluetooth is not turned off here, so no enable request or description dialog comes
		// before the search.
		SelectNewDeviceActivity models = open(SelectNewDeviceActivity.class, new Intent(app, SelectNewDeviceActivity.class));
		shadowOf((ListView) models.findViewById(R.id.lv_select_device)).performItemClick(0);

		Intent search = shadowOf(models).getNextStartedActivity();
		assertEquals(Searh820iDeviceActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(app.getString(R.string.STRING_M3_1_820i), search.getStringExtra("deviceName"));
	}

	@Test
	public void theRecommendationOpensTheBuyLinkTheCloudGives() throws Exception {
		DeviceActivity list = deviceList();
		list.onBuyDeviceClicked(null);
		NewDeviceRecommendActivity recommendation = opened(list, NewDeviceRecommendActivity.class);
		recommendation.onBuyClicked(null);

		// The buy link arrives from the cloud asynchronously, so the test waits until a started
		// activity is queued. peekNextStartedActivity leaves that activity in the queue for the
		// getNextStartedActivity call below.
		waitFor("the shop", () -> shadowOf(recommendation).peekNextStartedActivity() != null);
		Intent shop = shadowOf(recommendation).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		// Only the end of the link's path is checked.
		assertTrue(shop.getDataString(), shop.getDataString().endsWith("/checkout/goWatch820i"));
	}

	@Test
	public void unpairingThe110iForgetsItEverywhereAndLeavesTheOtherWatchConnected() throws Exception {
		Watch watch = watch(Watch.Model.W110I, "00:07:80:11:00:01");
		paired(watch, "GoWatch110i", "Seletc_110i_Setting");
		// The watch is marked bonded so the test can check that unpairing removes the bond.
		watch.bonded = true;
		// A second paired watch checks that unpairing touches only the chosen one.
		paired(watch(Watch.Model.CARE_WATCH, "00:07:80:13:00:01"), "CareWatch", "Seletc_CareWatch_Setting");
		listenerStarts();
		Device110iDetailActivity detail = tap(deviceList(), 0, Device110iDetailActivity.class);

		detail.onRemoveDeviceClicked(null);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);

		// The cloud removal happens asynchronously, so the test waits for it; stored and inCloud
		// list each device as "productLine mac".
		waitFor("gone from the cloud", () -> !inCloud().contains("GoWatch110i 00:07:80:11:00:01"));
		assertEquals(asList("CareWatch 00:07:80:13:00:01"), stored());
		assertEquals(asList("CareWatch 00:07:80:13:00:01"), inCloud());
		assertFalse(watch.bonded);
		// The model's preference keeps its macAddress key, but it is set to an empty string rather
		// than removed.
		assertEquals("", app.getSharedPreferences("Seletc_110i_Setting", Context.MODE_MULTI_PROCESS).getString("macAddress", null));
		assertFalse(Watch110iConfig.DEVICE_CONFIG.isConnected());
		assertTrue(CareWatchConfig.profile.isConnected());
		// The screen closes on its own after the removal, so the test waits for that instead of
		// asserting at once.
		waitFor("the screen closed", detail::isFinishing);
	}

	@Test
	public void unpairingThe790LeavesTheCareWatchConnectedAndKept() throws Exception {
		Watch watch = watch(Watch.Model.W790, "00:07:80:79:00:01");
		// This model has no setting preferences, so null is passed.
		paired(watch, "GoWatch790", null);
		watch.bonded = true;
		paired(watch(Watch.Model.CARE_WATCH, "00:07:80:13:00:01"), "CareWatch", "Seletc_CareWatch_Setting");
		listenerStarts();
		Device790DetailActivity detail = tap(deviceList(), 0, Device790DetailActivity.class);

		detail.onRemoveDeviceClicked(null);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);

		waitFor("gone from the cloud", () -> !inCloud().contains("GoWatch790 00:07:80:79:00:01"));
		assertEquals(asList("CareWatch 00:07:80:13:00:01"), stored());
		assertFalse(watch.bonded);
		assertTrue(CareWatchConfig.profile.isConnected());
		// The other watch's setting preferences keep its MAC.
		assertEquals("00:07:80:13:00:01",
				app.getSharedPreferences("Seletc_CareWatch_Setting", Context.MODE_MULTI_PROCESS).getString("macAddress", null));
	}

	@Test
	public void unpairingThe820iForgetsItHereAndInTheCloud() throws Exception {
		// No listener is started; this test checks only the local store and the cloud.
		paired(watch(Watch.Model.W820I, "00:07:80:18:00:01"), "GoWatch820i", null);
		Device820iDetailActivity detail = tap(deviceList(), 0, Device820iDetailActivity.class);

		detail.onRemoveDeviceClicked(null);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);

		waitFor("gone from the cloud", () -> inCloud().isEmpty());
		assertTrue(stored().isEmpty());
		waitFor("the screen closed", detail::isFinishing);
	}

	/**
	 * Opens the goal dialog, sets the picker in thousands of steps and confirms, e.g. 8 gives a
	 * goal of 8000 steps. dialog() is called again before press so it returns the latest dialog.
	 */
	void setGoal(Device110iDetailActivity detail, int thousands) {
		detail.onSettingGoalClicked(null);
		((NumberPicker) dialog().findViewById(R.id.np_step)).setValue(thousands);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void aStepGoalIsStoredAndWrittenToTheConnectedWatch() throws Exception {
		Watch watch = watch(Watch.Model.W110I, "00:07:80:11:00:01");
		paired(watch, "GoWatch110i", "Seletc_110i_Setting");
		listenerStarts();
		Device110iDetailActivity detail = tap(deviceList(), 0, Device110iDetailActivity.class);

		setGoal(detail, 8);
		// Leaves time for the goal to be written to the watch and acknowledged before the checks
		// run.
		idle(2000);

		assertEquals(8000, RunUtils.deviceManager.getLatestStepGoal().getStepGoal());
		assertEquals(8000, watch.stepGoal);
		// acknowledged: the wait ends without the "not set" message
		assertFalse(detail.unusedFlag);
		assertFalse(app.getString(R.string.STRING_M3_3_STEPS_GOAL_NOT_SET).equals(message(dialog())));
	}

	@Test
	public void aStepGoalForAWatchOutOfReachIsStoredButNotSet() throws Exception {
		Watch watch = watch(Watch.Model.W110I, "00:07:80:11:00:01");
		paired(watch, "GoWatch110i", "Seletc_110i_Setting");
		// Taking the watch out of Watch.AIR puts it out of reach, so the goal of 12 (12000 steps)
		// is stored locally and the dialog reports it as not set.
		Watch.AIR.remove(watch);
		listenerStarts();
		Device110iDetailActivity detail = tap(deviceList(), 0, Device110iDetailActivity.class);

		setGoal(detail, 12);

		assertEquals(12000, RunUtils.deviceManager.getLatestStepGoal().getStepGoal());
		assertEquals(app.getString(R.string.STRING_M3_3_STEPS_GOAL_NOT_SET), message(dialog()));
	}

	@Test
	public void aNewerFirmwareIsOfferedOnceADay() throws Exception {
		// The cloud is given a latest version for the model before the detail screen opens, so the
		// check made when the screen opens can find an offer.
		server.setLatestVersion("goWatch110i", "1.03.00");
		paired(watch(Watch.Model.W110I, "00:07:80:11:00:01"), "GoWatch110i", "Seletc_110i_Setting");
		Device110iDetailActivity detail = tap(deviceList(), 0, Device110iDetailActivity.class);

		waitFor("the offer", () -> message(dialog()) != null && message(dialog()).contains("1.03.00"));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Accepting the offer opens the firmware reminder, titled with the model's name.
		RemindFirmwareUpdateActivity remind = opened(detail, RemindFirmwareUpdateActivity.class);
		assertEquals(app.getString(R.string.STRING_M3_1_110i), text(remind, R.id.tv_remind_firmware_title));

		// Resets the dialog shadow so dialog() only sees dialogs from the second visit.
		ShadowAlertDialog.reset();
		// The second visit is seen as finished once the login replaces GlobalState.userInfo. The
		// sleep and idle that follow give a late offer time to appear; none must appear, because
		// the offer is made once a day.
		Object before = GlobalState.userInfo;
		tap(deviceList(), 0, Device110iDetailActivity.class);
		waitFor("the login", () -> GlobalState.userInfo != before);
		Thread.sleep(500);
		idle(1000);
		assertNull(dialog());
	}

	@Test
	public void the790OffersItsChangeLog() throws Exception {
		server.setLatestVersion("goWatch790", "2.00");
		Watch watch = watch(Watch.Model.W790, "00:07:80:79:00:01");
		// The watch reports "1.00", so the cloud's "2.00" is newer and an offer is made.
		watch.firmware = "1.00";
		paired(watch, "GoWatch790", null);
		Device790DetailActivity detail = tap(deviceList(), 0, Device790DetailActivity.class);

		waitFor("the offer", () -> message(dialog()) != null && message(dialog()).contains("2.00"));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		Intent changeLog = shadowOf(detail).getNextStartedActivity();
		// The change log opens in ActivityFullMapActivity, with a url extra ending in
		// changeLog.html.
		assertEquals(ActivityFullMapActivity.class.getName(), changeLog.getComponent().getClassName());
		assertTrue(changeLog.getStringExtra("url"), changeLog.getStringExtra("url").endsWith("changeLog.html"));
	}
}
