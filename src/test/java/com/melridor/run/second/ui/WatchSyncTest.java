package com.melridor.run.second.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.content.DialogInterface;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.ble.sync.RunSyncServiceFor110i;
import com.melridor.run.second.ble.sync.RunSyncServiceFor110iPlus;
import com.melridor.run.second.ble.sync.RunSyncServiceForCareWatch;
import com.melridor.run.second.ble.sync.RunSyncServiceForXPRO;
import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.data.ActivityRecord2;
import com.melridor.run.second.util.RunUtils;
import com.melridor.standin.watch.Watch;
import com.melridor.standin.watch.WatchRecords;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** A sync as the watch's detail screen starts it: the watch's records reach the phone, the cloud and the screens. */
public class WatchSyncTest extends WatchTestBase {
	static final int START = 1765000000;

	/** The system binds the detail screen's sync service. */
	<T extends Service> void bindable(Class<T> service, String address) {
		T created = Robolectric.buildService(service).create().get();
		IBinder binder = created.onBind(new Intent(app, service).putExtra("MacAddress", address));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service), binder);
	}

	/** Sync pressed on the detail screen, the introduction gone through; waits for the closing dialog. */
	static String sync(Activity detail, Runnable onSyncClicked) throws Exception {
		onSyncClicked.run();
		DeviceSyncIntroductionActivity intro = opened(detail, DeviceSyncIntroductionActivity.class);
		intro.onDevice820iSyncIntroductionBottonNextClicked(null);
		intro.onDevice820iSyncIntroductionBottonNextClicked(null);
		Intent result = shadowOf(detail).getNextStartedActivityForResult().intent;
		shadowOf(detail).receiveResult(result, Activity.RESULT_OK, null);
		try { waitFor("the sync's end", () -> dialog() != null && !(dialog() instanceof ProgressDialog)); } finally { debug(Watch.AIR.get(0)); }
		return message(dialog());
	}

	static void debug(Watch watch) {
		StringBuilder b = new StringBuilder("DEBUG ");
		for (byte[] f : watch.received) b.append(String.format("%02X ", f.length > 1 ? f[1] : f[0]));
		System.out.println(b + " dialog=" + message(dialog()));
	}

	static WatchRecords.Activity run(int start) {
		WatchRecords.Activity run = new WatchRecords.Activity(start, 600, 2000f, 150f, 1800).lap(300, 1000f, 70f, 120).lap(300, 1000f,
				80f, 125);
		run.heartRate = 145;
		for (int i = 0; i < 3; i++)
			run.points.add(new WatchRecords.Point(25.0330 + i / 1000.0, 121.5654 + i / 1000.0, start + i * 10, 3.5f, 33f * i, 140 + i));
		return run;
	}

	/** A paired watch in reach holding two step records of today and a run, its screen's service ready to bind. */
	Watch holding(Watch.Model model, String productLine, String prefs, Class<? extends Service> service) throws Exception {
		Watch watch = watch(model, "00:07:80:1" + model.ordinal() + ":00:01");
		paired(watch, productLine, prefs);
		watch.firmware = "1.02.09";
		if (model != Watch.Model.W820I) {
			watch.records.fitness.add(new WatchRecords.Fitness(today() + 1000, 1200, 900, 45));
			watch.records.fitness.add(new WatchRecords.Fitness(today() + 2000, 800, 600, 30));
		}
		watch.records.activities.add(run(START));
		listenerStarts();
		bindable(service, watch.address);
		return watch;
	}

	static long today() {
		return RunUtils.startOfDay(new Date()).getTime() / 1000 * 1000;
	}

	/** The watch's records in the local store and the cloud, the activity marked on the watch, the screens showing it. */
	void synced(Watch watch, Activity detail, String end) throws Exception {
		assertEquals(String.format(app.getString(R.string.STRING_M3_5_SYNC_MSG02_ANDROID), 1), end);
		if (watch.model != Watch.Model.W820I) {
			List<String> steps = new ArrayList<String>();
			for (ActivityRecord2 record : RunUtils.deviceManager.getStepRecordsBetween(0, Long.MAX_VALUE))
				steps.add(record.getSteps() + " " + record.getDistance() + " " + record.getCalories() + " " + record.getRecordTime().getTime());
			assertEquals(asList("1200 900 45 " + (today() + 1000), "800 600 30 " + (today() + 2000)), steps);
			assertEquals(10000, watch.stepGoal);
		}
		assertEquals("1.02.09", new JSONObject(RunUtils.deviceManager.getDeviceInfos().get(0).getDetails()).getString("firmwareVersion"));
		// the X-PRO ends at the watch's 4A without marking its activities
		assertEquals(watch.model != Watch.Model.XPRO, watch.records.activities.get(0).marked);
		List<ActivityRecord> activities = RunUtils.deviceManager.getActivities();
		assertEquals(1, activities.size());
		int id = activities.get(0).getActivityId();
		JSONObject stats = account.object("v20161123/runApp/activity/" + id + "/summary").getJSONObject("stats");
		assertEquals(asList("2025-12-06 05:46:40", 600, 2000, 150, 1800, 145), asList(stats.getString("startTime"), stats.getInt("duration"),
				stats.getInt("distance"), stats.getInt("calories"), stats.getInt("steps"), stats.getInt("avgHeartbeats")));
		JSONArray points = account.object("v20160825/runApp/activity/" + id + "/gpsDataSample").getJSONArray("sample");
		assertEquals(3, points.length());
		JSONObject last = points.getJSONObject(2);
		assertEquals(asList(25.035, 121.5674, START + 20, 66, 142), asList(last.getDouble("y"), last.getDouble("x"), last.getInt("timestamp"),
				last.getInt("accumulatedDistance"), last.getInt("heartRate")));

		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		MyActivitiesActivity home = opened(detail, MyActivitiesActivity.class);
		waitFor("the home's totals", () -> " 1".equals(((TextView) home.findViewById(R.id.tv_myactivities_totalactivities)).getText().toString()));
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
	public void anXproSyncBringsItsStepsAndActivitiesToThePhoneTheCloudAndTheScreens() throws Exception {
		Watch watch = holding(Watch.Model.XPRO, "GoWatchXPRO", "Seletc_XPRO_Setting", RunSyncServiceForXPRO.class);
		DeviceXPRODetailActivity detail = open(DeviceXPRODetailActivity.class, new Intent(app, DeviceXPRODetailActivity.class));
		synced(watch, detail, sync(detail, () -> detail.onSyncClicked(null)));
	}
}
