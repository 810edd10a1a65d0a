/*
 * Drives a full watch sync for each model through its detail screen, then checks what the phone
 * stored, what the cloud account holds and what the screens show. holding() prepares a paired
 * Watch with known records and makes the model's sync service bindable. sync() presses Sync and
 * walks the introduction to the closing dialog. synced() checks every outcome against the numbers
 * that run() and holding() put in. The remaining tests change one thing each: a picked step goal,
 * the EPO upload, a watch that stops answering, a lost track point, and an activity the cloud
 * already has.
 */
package com.melridor.run.second.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.ble.sync.RunSyncServiceFor110i;
import com.melridor.run.second.ble.sync.RunSyncServiceFor110iPlus;
import com.melridor.run.second.ble.sync.RunSyncServiceFor820i;
import com.melridor.run.second.ble.sync.RunSyncServiceForCareWatch;
import com.melridor.run.second.ble.sync.RunSyncServiceForXPRO;
import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.data.ActivityRecord2;
import com.melridor.run.second.util.RunUtils;
import com.melridor.standin.watch.Watch;
import com.melridor.standin.watch.WatchRecords;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

/** A sync as the watch's detail screen starts it: the watch's records reach the phone, the cloud and the screens. */
public class WatchSyncTest extends WatchTestBase {
	/**
	 * Start time in seconds of the one activity each watch holds; the GPS point timestamps and the
	 * list row's date are derived from it.
	 */
	static final int START = 1765000000;

	/** The system binds the detail screen's sync service. */
	<T extends Service> void bindable(Class<T> service, String address) {
		// Built and created directly, because Robolectric does not create a service when a screen
		// binds to it.
		T created = Robolectric.buildService(service).create().get();
		// the 820i's screen adds the stored pairing: 00 01 01, its time and its code's digits
		byte[] pairing = { 0, 1, 1, 0, 0, 0, 0, 1, 2, 3, 4 };
		// 1700000000 is 0x6553F100, so written little-endian into bytes 3 to 6 it gives 00 F1 53
		// 65, the bytes the 820i test expects in the first frame the watch receives.
		ByteBuffer.wrap(pairing, 3, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(1700000000);
		IBinder binder = created.onBind(new Intent(app, service).putExtra("MacAddress", address).putExtra("withPairingCode", pairing));
		// From here on, the screen's bindService for this class connects to the binder that onBind
		// returned for this address and pairing.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service), binder);
	}

	/** Sync pressed on the detail screen, the introduction gone through; waits for the closing dialog. */
	static String sync(Activity detail, Runnable onSyncClicked) throws Exception {
		screenLoggedIn();
		onSyncClicked.run();
		DeviceSyncIntroductionActivity intro = opened(detail, DeviceSyncIntroductionActivity.class);
		intro.onDevice820iSyncIntroductionBottonNextClicked(null);
		intro.onDevice820iSyncIntroductionBottonNextClicked(null);
		// After the two Next presses, the detail screen has started an activity for result; its
		// own intent is handed back with RESULT_OK.
		Intent result = shadowOf(detail).getNextStartedActivityForResult().intent;
		shadowOf(detail).receiveResult(result, Activity.RESULT_OK, null);
		// A ProgressDialog shows while the sync runs, so the wait ends at the first dialog of
		// another type, and that dialog's message is returned as the outcome.
		waitFor("the sync's end", () -> dialog() != null && !(dialog() instanceof ProgressDialog));
		return message(dialog());
	}

	static WatchRecords.Activity run(int start) {
		// 600 s, 2000 distance, 150 calories and 1800 steps overall, in two laps of 300 s and 1000
		// distance each; the laps' last values, 120 and 165, come back as their average heart
		// rates.
		WatchRecords.Activity run = new WatchRecords.Activity(start, 600, 2000f, 150f, 1800).lap(300, 1000f, 70f, 120).lap(300, 1000f,
				80f, 165);
		run.heartRate = 145;
		// Three points 10 s apart, each 0.001 further in both coordinates, with distance 33 * i
		// and heart rate 140 + i; the last point, i = 2, gives 25.035, 121.5674, START + 20, 66
		// and 142, as synced() expects.
		for (int i = 0; i < 3; i++)
			run.points.add(new WatchRecords.Point(25.0330 + i / 1000.0, 121.5654 + i / 1000.0, start + i * 10, 3.5f, 33f * i, 140 + i));
		return run;
	}

	/** A paired watch in reach holding two step records of today and a run, its screen's service ready to bind. */
	Watch holding(Watch.Model model, String productLine, String prefs, Class<? extends Service> service) throws Exception {
		// The model's ordinal gives each model its own address; an ordinal of 3, for instance,
		// gives 00:07:80:13:00:01.
		Watch watch = watch(model, "00:07:80:1" + model.ordinal() + ":00:01");
		paired(watch, productLine, prefs);
		watch.firmware = "1.02.09";
		// The 820i gets no step records, and synced() skips its step checks for that model.
		if (model != Watch.Model.W820I) {
			// Record times are today() plus 1000 and 2000 ms, so both fall on today's date.
			watch.records.fitness.add(new WatchRecords.Fitness(today() + 1000, 1200, 900, 45));
			watch.records.fitness.add(new WatchRecords.Fitness(today() + 2000, 800, 600, 30));
		}
		watch.records.activities.add(run(START));
		listenerStarts();
		bindable(service, watch.address);
		return watch;
	}

	static long today() {
		// Integer division drops the milliseconds, so a day start of 1234567 ms becomes 1234000.
		return RunUtils.startOfDay(new Date()).getTime() / 1000 * 1000;
	}

	/** The watch's records in the local store and the cloud, the activity marked on the watch, the screens showing it. */
	void synced(Watch watch, Activity detail, String end) throws Exception {
		// The closing message must equal STRING_M3_5_SYNC_MSG02_ANDROID filled with 1, for the one
		// activity on the watch.
		assertEquals(String.format(app.getString(R.string.STRING_M3_5_SYNC_MSG02_ANDROID), 1), end);
		if (watch.model != Watch.Model.W820I) {
			List<String> steps = new ArrayList<String>();
			// The range 0 to Long.MAX_VALUE takes every stored step record; each is flattened to
			// steps, distance, calories and time, so one comparison checks both order and values.
			for (ActivityRecord2 record : RunUtils.deviceManager.getStepRecordsBetween(0, Long.MAX_VALUE))
				steps.add(record.getSteps() + " " + record.getDistance() + " " + record.getCalories() + " " + record.getRecordTime().getTime());
			assertEquals(asList("1200 900 45 " + (today() + 1000), "800 600 30 " + (today() + 2000)), steps);
			// No goal is picked in these tests, so the sync must send the watch 10000.
			assertEquals(10000, watch.stepGoal);
		}
		assertEquals("1.02.09", new JSONObject(RunUtils.deviceManager.getDeviceInfos().get(0).getDetails()).getString("firmwareVersion"));
		// the X-PRO ends at the watch's 4A without marking its activities
		assertEquals(watch.model != Watch.Model.XPRO, watch.records.activities.get(0).marked);
		List<ActivityRecord> activities = RunUtils.deviceManager.getActivities();
		assertEquals(1, activities.size());
		int id = activities.get(0).getActivityId();
		// Cloud paths are keyed by the activity id stored on the phone, so the summary is found
		// only if the upload used that id.
		JSONObject stats = account.object("v20161123/runApp/activity/" + id + "/summary").getJSONObject("stats");
		// the 820i keeps no calories or steps for an activity
		boolean w820i = watch.model == Watch.Model.W820I;
		// optInt reads a missing field as 0, which is how the 820i's calories and steps compare.
		assertEquals(asList("2025-12-06 05:46:40", 600, 2000, w820i ? 0 : 150, w820i ? 0 : 1800, 145), asList(stats.getString("startTime"), stats.getInt("duration"),
				stats.getInt("distance"), stats.optInt("calories"), stats.optInt("steps"), stats.getInt("avgHeartbeats")));
		// the first lap: the 820i sends no distance
		JSONObject lap = account.object("v20161123/runApp/activity/" + id + "/summary").getJSONArray("lapStatsData").getJSONObject(0);
		// optDouble with the default 0 lets a lap without a distance compare as 0.0.
		assertEquals(asList(300.0, w820i ? 0.0 : 1000.0, 120), asList(lap.getDouble("duration"), lap.optDouble("distance", 0),
				lap.getInt("avgHeartbeats")));
		// a heart rate above 127 is read as an unsigned byte
		assertEquals(165, account.object("v20161123/runApp/activity/" + id + "/summary").getJSONArray("lapStatsData").getJSONObject(1)
				.getInt("avgHeartbeats"));
		JSONArray points = account.object("v20160825/runApp/activity/" + id + "/gpsDataSample").getJSONArray("sample");
		assertEquals(3, points.length());
		// The third point, i = 2 in run().
		JSONObject last = points.getJSONObject(2);
		// the X-PRO's points carry no distance
		assertEquals(asList(25.035, 121.5674, START + 20, watch.model == Watch.Model.XPRO ? 0 : 66, 142, 3.5, 0.0), asList(last.getDouble("y"),
				last.getDouble("x"), last.getInt("timestamp"), last.optInt("accumulatedDistance"), last.getInt("heartRate"),
				last.getDouble("speed"), last.optDouble("elevation", 0)));

		// Closing the dialog must take the detail screen to the home, where the totals and the
		// activity list show the one activity.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		MyActivitiesActivity home = opened(detail, MyActivitiesActivity.class);
		// The totals text carries a leading space, so it is compared as " 1".
		waitFor("the home's totals", () -> " 1".equals(((TextView) home.findViewById(R.id.tv_myactivities_totalactivities)).getText().toString()));
		((View) Screens.find(home.getWindow().getDecorView(), home.getString(R.string.btn_label_all_activities)).getParent()).performClick();
		ListView list = (ListView) opened(home, ListActivitiesActivity.class).findViewById(R.id.lv_list_activities);
		waitFor("the activity list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		// The row date is START as milliseconds in the same pattern; SimpleDateFormat uses the
		// default locale and time zone, as the screen's text does.
		assertEquals(new SimpleDateFormat("MMM dd,yyyy").format(new Date(START * 1000L)),
				((TextView) row.findViewById(R.id.tv_my_activities_listitem_date)).getText().toString());
	}

	@Test
	public void a110iSyncBringsItsStepsAndActivitiesToThePhoneTheCloudAndTheScreens() throws Exception {
		Watch watch = holding(Watch.Model.W110I, "GoWatch110i", "Seletc_110i_Setting", RunSyncServiceFor110i.class);
		Device110iDetailActivity detail = open(Device110iDetailActivity.class, new Intent(app, Device110iDetailActivity.class));
		synced(watch, detail, sync(detail, () -> detail.onSyncClicked(null)));
	}

	@Test
	public void a110iPlusSyncBringsItsStepsAndActivitiesToThePhoneTheCloudAndTheScreens() throws Exception {
		Watch watch = holding(Watch.Model.W110I_PLUS, "GoWatch110iPlus", "Seletc_110i_Plus_Setting", RunSyncServiceFor110iPlus.class);
		Device110iPlusDetailActivity detail = open(Device110iPlusDetailActivity.class, new Intent(app, Device110iPlusDetailActivity.class));
		synced(watch, detail, sync(detail, () -> detail.onSyncClicked(null)));
	}

	@Test
	public void aCareWatchSyncBringsItsStepsAndActivitiesToThePhoneTheCloudAndTheScreens() throws Exception {
		Watch watch = holding(Watch.Model.CARE_WATCH, "CareWatch", "Seletc_CareWatch_Setting", RunSyncServiceForCareWatch.class);
		DeviceCareWatchDetailActivity detail = open(DeviceCareWatchDetailActivity.class, new Intent(app, DeviceCareWatchDetailActivity.class));
		synced(watch, detail, sync(detail, () -> detail.onSyncClicked(null)));
	}

	@Test
	public void aCareWatchGoalPickedOnItsScreenIsStoredAndTheSyncSendsIt() throws Exception {
		Watch watch = holding(Watch.Model.CARE_WATCH, "CareWatch", "Seletc_CareWatch_Setting", RunSyncServiceForCareWatch.class);
		DeviceCareWatchDetailActivity detail = open(DeviceCareWatchDetailActivity.class, new Intent(app, DeviceCareWatchDetailActivity.class));
		screenLoggedIn();
		detail.onSettingGoalClicked(null);
		((NumberPicker) dialog().findViewById(R.id.np_step)).setValue(9);
		// The picker's 9 must be stored as 9000, so the picker counts thousands of steps.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		idle(2000);

		assertEquals(9000, RunUtils.deviceManager.getLatestStepGoal().getStepGoal());
		sync(detail, () -> detail.onSyncClicked(null));
		// The sync then sends 9000, not the 10000 the other tests see.
		assertEquals(9000, watch.stepGoal);
		// the fetch of today's step records keeps today's goal
		assertEquals(9000, RunUtils.deviceManager.getLatestStepGoal().getStepGoal());
	}

	@Test
	public void anXproSyncBringsItsStepsAndActivitiesToThePhoneTheCloudAndTheScreens() throws Exception {
		Watch watch = holding(Watch.Model.XPRO, "GoWatchXPRO", "Seletc_XPRO_Setting", RunSyncServiceForXPRO.class);
		DeviceXPRODetailActivity detail = open(DeviceXPRODetailActivity.class, new Intent(app, DeviceXPRODetailActivity.class));
		synced(watch, detail, sync(detail, () -> detail.onSyncClicked(null)));
	}

	@Test
	public void an820iSyncBringsItsActivitiesAndClosesWith60() throws Exception {
		Watch watch = holding(Watch.Model.W820I, "GoWatch820i", null, RunSyncServiceFor820i.class);
		Device820iDetailActivity detail = open(Device820iDetailActivity.class, new Intent(app, Device820iDetailActivity.class));
		synced(watch, detail, sync(detail, () -> detail.onSyncClicked(null)));
		// it connected with its stored pairing, and the phone closed with 60 before marking
		assertArrayEquals(new byte[] { 0, 1, 1, 0, (byte) 0xF1, 0x53, 0x65, 1, 2, 3, 4 }, watch.received.get(0));
		// The last three ops must be 0x60, 0x41 and 0x3E in that order; for eight ops, subList
		// takes indexes 5 to 7.
		assertEquals(asList(0x60, 0x41, 0x3E), ops(watch).subList(ops(watch).size() - 3, ops(watch).size()));
	}

	/**
	 * Each received frame is taken to have at least two bytes, with byte 1 as the op; & 0xff reads
	 * it unsigned, so 0xF1 gives 241, not -15.
	 */
	static List<Integer> ops(Watch watch) {
		List<Integer> ops = new ArrayList<Integer>();
		for (byte[] frame : watch.received)
			ops.add(frame[1] & 0xff);
		return ops;
	}

	@Test
	public void theEpoFileGoesFromTheResourceHostToThe820iRecordByRecord() throws Exception {
		// Three records of 73 bytes whose values follow i * 7 + 3, so a shifted, swapped or
		// truncated record fails the comparison below.
		byte[] epo = new byte[73 * 3];
		for (int i = 0; i < epo.length; i++)
			epo[i] = (byte) (i * 7 + 3);
		server.putResource("goliferesources/epos/GOLiFEEPO.epo", epo);
		// a phone with room for the 12 MB the download asks for
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 10000, 10000, 10000);
		Watch watch = holding(Watch.Model.W820I, "GoWatch820i", null, RunSyncServiceFor820i.class);
		Device820iDetailActivity detail = open(Device820iDetailActivity.class, new Intent(app, Device820iDetailActivity.class));
		detail.onPherhemerisClicked(null);
		Ephemerisfor820IActivitry upload = opened(detail, Ephemerisfor820IActivitry.class);
		// the sync-with-EPO choice is kept
		((CheckBox) upload.findViewById(R.id.cb_activity_uploadephemeris)).setChecked(false);
		// Unchecking the box must store false right away; reading with the default true makes a
		// missing key fail.
		assertFalse(app.getSharedPreferences("Sync820iSetting", Context.MODE_MULTI_PROCESS).getBoolean("820iSyncWithPhemeris", true));
		upload.onStartClicked(null);
		waitFor("the upload's end", () -> app.getString(R.string.STRING_M3_EPHEMERIS_DIALOG_MESSAGE_COMPLETE).equals(message(dialog())));

		assertEquals(3, watch.records.epo.size());
		for (int i = 0; i < 3; i++)
			assertArrayEquals(Arrays.copyOfRange(epo, 73 * i, 73 * (i + 1)), watch.records.epo.get(i));
		// Op 0x60 must be the second-to-last frame the watch received.
		assertEquals(0x60, (int) ops(watch).get(ops(watch).size() - 2));
	}

	@Test
	public void aWatchThatStopsAnsweringEndsInTheTimeoutWithTheStepItStoppedAt() throws Exception {
		Watch watch = holding(Watch.Model.W110I, "GoWatch110i", "Seletc_110i_Setting", RunSyncServiceFor110i.class);
		// With hangAt set to 0x32, the sync must end in the timeout message naming code 4 and
		// GetActivitySummary, leaving the activity unmarked and storing none.
		watch.records.hangAt = 0x32;
		Device110iDetailActivity detail = open(Device110iDetailActivity.class, new Intent(app, Device110iDetailActivity.class));
		String end = sync(detail, () -> detail.onSyncClicked(null));

		assertEquals(app.getString(R.string.STRING_M3_5_SYNC_MSG03) + "\n\n(Error Code:(4) GetActivitySummary)", end);
		assertFalse(watch.records.activities.get(0).marked);
		assertEquals(0, RunUtils.deviceManager.getActivities().size());
	}

	/** The last frame of the last track point is lost: after a second of silence the phone asks again from that point. */
	@Test
	public void aLostTrackPointIsAskedForAgain() throws Exception {
		Watch watch = holding(Watch.Model.W110I, "GoWatch110i", "Seletc_110i_Setting", RunSyncServiceFor110i.class);
		// Frame 6 of the last point is dropped, yet the whole sync must still pass every synced()
		// check.
		watch.records.losePointFrame = 6;
		Device110iDetailActivity detail = open(Device110iDetailActivity.class, new Intent(app, Device110iDetailActivity.class));
		synced(watch, detail, sync(detail, () -> detail.onSyncClicked(null)));
		// The last frame with op 0x3C is the request sent again; bytes 3 to 6 hold START and bytes
		// 7 to 10 hold 6, both little-endian.
		byte[] again = watch.received.get(ops(watch).lastIndexOf(0x3C));
		assertEquals(asList(START, 6), asList(ByteBuffer.wrap(again, 3, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(),
				ByteBuffer.wrap(again, 7, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()));
	}

	/** The watch lost the mark of an uploaded activity: the cloud refuses it (409), the sync counts it as uploaded and marks it. */
	@Test
	public void anActivityTheCloudAlreadyHasIsNotUploadedAgain() throws Exception {
		Watch watch = holding(Watch.Model.W110I, "GoWatch110i", "Seletc_110i_Setting", RunSyncServiceFor110i.class);
		Device110iDetailActivity first = open(Device110iDetailActivity.class, new Intent(app, Device110iDetailActivity.class));
		sync(first, () -> first.onSyncClicked(null));
		// After a full first sync the mark is cleared on the watch, so the second sync meets the
		// same activity again.
		watch.records.activities.get(0).marked = false;
		Device110iDetailActivity again = open(Device110iDetailActivity.class, new Intent(app, Device110iDetailActivity.class));
		// The second sync still reports one activity, though the cloud refuses the upload.
		assertEquals(String.format(app.getString(R.string.STRING_M3_5_SYNC_MSG02_ANDROID), 1), sync(again, () -> again.onSyncClicked(null)));

		// The profile's activity list, read for 0 to 100, must hold one entry, so the second sync
		// added no copy.
		JSONArray list = account.object("v20161123/runApp/profile/" + account.gid + "/activity/summary/0/100").getJSONArray("list");
		assertEquals(1, list.length());
		assertTrue(watch.records.activities.get(0).marked);
	}
}
